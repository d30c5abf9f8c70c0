/*
 * Hands out the application Context held by ServiceRegistrar to code that looks up
 * IContextProvider.
 */
package com.zalnovio.ubrowser;

import android.content.Context;

import com.zalnovio.echo.IContextProvider;

class ContextProvider implements IContextProvider {

    final ServiceRegistrar registrar;

    ContextProvider(ServiceRegistrar serviceRegistrar) {
        this.registrar = serviceRegistrar;
    }

    @Override
    public Context getContext() {
        return registrar.appContext;
    }
}
