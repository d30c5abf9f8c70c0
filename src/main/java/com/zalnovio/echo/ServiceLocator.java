/*
 * Forwards each static call to the locator held in the package field; registrations made before
 * SimpleServiceLocator.init stay in the default instance that init replaces.
 */
package com.zalnovio.echo;

/**
 * Static front over the app's IServiceLocator; SimpleServiceLocator.init installs a fresh one.
 */
public class ServiceLocator {

	static IServiceLocator locator = new SimpleServiceLocator();

	public static <T> T getService(Class<T> serviceClass, Object... args) {
		return locator.getService(serviceClass, args);
	}

	public static <T> T registerService(Class<T> serviceClass, T service) {
		return locator.registerService(serviceClass, service);
	}

	public static <T> void registerService(Class<T> serviceClass, Class<? extends T> clazz) {
		locator.registerService(serviceClass, clazz);
	}
}
