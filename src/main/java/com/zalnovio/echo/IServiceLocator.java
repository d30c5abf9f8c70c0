/*
 * Maps a service type to an instance, an implementing class or an IFactory flagged singleton or
 * not; getService takes optional args.
 */
package com.zalnovio.echo;

public interface IServiceLocator {

    public interface IFactory<T> {
        T createObject(Object... args);
    }

    <T> T getService(Class<T> serviceClass, Object... args);

    <T> T registerService(Class<T> serviceClass, T service);

    <T> void registerService(Class<T> serviceClass, Class<? extends T> clazz);

    <T> void registerServiceFactory(Class<T> serviceClass,
            IFactory<? extends T> factory, boolean singleton);

    <T> void unregisterService(Class<T> serviceClass, T service);

}
