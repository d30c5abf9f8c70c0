/*
 * Registers the app's services with ServiceLocator when run, after UApp hands it to
 * SimpleServiceLocator.init. The Context and a ContextProvider that reads appContext from this
 * registrar are registered first, ahead of Loader.load() and the manager registrations. Common's
 * static date formats read that provider when Common first loads.
 */
package com.zalnovio.ubrowser;

import android.content.Context;

import com.zalnovio.echo.Constants;
import com.zalnovio.echo.IContextProvider;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.core.Loader;
import com.zalnovio.ubrowser.notifications.NotificationManager;
import com.zalnovio.ubrowser.notifications.NotificationManagerImpl;
import com.zalnovio.ubrowser.social.ISocialManager;
import com.zalnovio.ubrowser.social.SocialManager;
import com.zalnovio.ubrowser.timeline.ITimelineManager;
import com.zalnovio.ubrowser.timeline.TimelineManager;

class ServiceRegistrar implements Runnable {

    final UApp app;
    final Context appContext;

    ServiceRegistrar(UApp app, Context appContext) {
        this.app = app;
        this.appContext = appContext;
    }

    @Override
    public void run() {
        Constants.setMode();

        ServiceLocator.registerService(Context.class, appContext);
        ServiceLocator.registerService(IContextProvider.class,
                new ContextProvider(this));

        Loader.load();
        // Managers are registered by class rather than by instance.
        ServiceLocator.registerService(NotificationManager.class,
                NotificationManagerImpl.class);

        ServiceLocator.registerService(ITimelineManager.class,
                TimelineManager.class);
        ServiceLocator.registerService(ISocialManager.class,
                SocialManager.class);
    }
}
