/*
 * Starts the application. It copies the environment mode into Constants and initializes Parse with
 * keys from string resources. It then sets MainActivity as the default push target and queues an
 * installation save in the background. Last, it hands a ServiceRegistrar to SimpleServiceLocator.
 */
package com.zalnovio.ubrowser;

import android.app.Application;

import com.zalnovio.echo.Constants;
import com.zalnovio.echo.SafeHandler;
import com.zalnovio.echo.SimpleServiceLocator;
import com.zalnovio.ubrowser.activities.MainActivity;
import com.parse.Parse;
import com.parse.PushService;

public class UApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Constants.MODE = EnvConstants.ENV;

        Parse.enableLocalDatastore(this);
        Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_key));
        PushService.setDefaultPushCallback(this, MainActivity.class);

        SafeHandler.bgPost(new InstallationSaver());
        SimpleServiceLocator.init(new ServiceRegistrar(this, this));
    }
}
