/*
 * Keeps one Entry per service key in registration order, holding a fixed instance, an
 * implementation class or a factory, and passes each lookup to that entry. Entries built from a
 * class or a singleton factory create their object on the first getService and return it after
 * that, while a non-singleton factory makes a new object on each call. The map lock covers only
 * reads and writes of entries; creating and disposing objects happen outside it.
 */
package com.zalnovio.echo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * IServiceLocator over a map of registrations. A service registered by class is built on first
 * use with the constructor matching the args and then kept (a singleton). A replaced or
 * unregistered instance is disposed when it is IDisposable and not IPreload.
 */
public class SimpleServiceLocator implements IServiceLocator {

	static class Entry {
		final Class<?> implementation;
		final IFactory<?> factory;
		final boolean singleton;
		Object instance;

		Entry(Class<?> implementation, IFactory<?> factory, boolean singleton, Object instance) {
			this.implementation = implementation;
			this.factory = factory;
			this.singleton = singleton;
			this.instance = instance;
		}

		/**
		 * Locked per entry, so two threads asking for one singleton get the same object; the args
		 * count only on the call that creates it.
		 */
		synchronized Object get(Object... args) {
			if (instance != null) {
				return instance;
			}
			Object result = factory != null ? factory.createObject(args) : create(implementation, args);
			if (singleton) {
				instance = result;
			}
			return result;
		}
	}

	final Map<Class<?>, Entry> services = new LinkedHashMap<Class<?>, Entry>();

	/**
	 * Installs a new locator, runs the registrar against it, then creates every service whose
	 * class is IPreload and starts those that are ILazyLoader.
	 */
	public static void init(Runnable registrar) {
		SimpleServiceLocator locator = new SimpleServiceLocator();
		ServiceLocator.locator = locator;
		registrar.run();
		locator.preload();
	}

	void preload() {
		List<Class<?>> preloads = new ArrayList<Class<?>>();
		synchronized (services) {
			for (Map.Entry<Class<?>, Entry> e : services.entrySet()) {
				Entry entry = e.getValue();
				// A factory entry has neither an instance nor a class, so it is never preloaded.
				Class<?> type = entry.instance != null ? entry.instance.getClass() : entry.implementation;
				if (type != null && IPreload.class.isAssignableFrom(type)) {
					preloads.add(e.getKey());
				}
			}
		}
		// The keys are copied first so a constructor that registers other services does not change
		// the map during the iteration; services are created in registration order.
		for (Class<?> serviceClass : preloads) {
			Object service = getService(serviceClass);
			if (service instanceof ILazyLoader) {
				((ILazyLoader) service).init();
			}
		}
	}

	static Object create(Class<?> clazz, Object... args) {
		try {
			for (Constructor<?> c : clazz.getDeclaredConstructors()) {
				// Takes the first declared constructor with as many parameters as there are args,
				// without checking their types; a type mismatch makes newInstance fail and the
				// RuntimeException below is thrown.
				if (c.getParameterTypes().length == args.length) {
					c.setAccessible(true);
					return c.newInstance(args);
				}
			}
			throw new NoSuchMethodException(clazz.getName() + " has no constructor for " + args.length + " args");
		} catch (Exception e) {
			throw new RuntimeException("Cannot create " + clazz.getName(), e);
		}
	}

	Entry put(Class<?> serviceClass, Entry entry) {
		Entry old;
		synchronized (services) {
			old = services.put(serviceClass, entry);
		}
		// Registering the same instance again does not dispose it; an old entry whose object was
		// never created has a null instance, and nothing is disposed.
		if (old != null && old.instance != entry.instance) {
			dispose(old.instance);
		}
		return old;
	}

	static void dispose(Object service) {
		if (service instanceof IDisposable && !(service instanceof IPreload)) {
			((IDisposable) service).dispose();
		}
	}

	@Override
	public <T> T getService(Class<T> serviceClass, Object... args) {
		Entry entry;
		synchronized (services) {
			entry = services.get(serviceClass);
		}
		// An unknown key gives null.
		return entry == null ? null : serviceClass.cast(entry.get(args));
	}

	@Override
	public <T> T registerService(Class<T> serviceClass, T service) {
		put(serviceClass, new Entry(null, null, true, service));
		return service;
	}

	@Override
	public <T> void registerService(Class<T> serviceClass, Class<? extends T> clazz) {
		put(serviceClass, new Entry(clazz, null, true, null));
	}

	@Override
	public <T> void registerServiceFactory(Class<T> serviceClass, IFactory<? extends T> factory, boolean singleton) {
		put(serviceClass, new Entry(null, factory, singleton, null));
	}

	@Override
	public <T> void unregisterService(Class<T> serviceClass, T service) {
		Entry entry;
		synchronized (services) {
			entry = services.get(serviceClass);
			// Only the exact registered object, compared by identity, removes the entry.
			if (entry == null || entry.instance != service) {
				return;
			}
			services.remove(serviceClass);
		}
		dispose(service);
	}
}
