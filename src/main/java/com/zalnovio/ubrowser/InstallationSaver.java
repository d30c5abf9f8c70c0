/*
 * Saves the current installation in the background; exceptions are logged rather than escaping
 * run.
 */
package com.zalnovio.ubrowser;

import com.zalnovio.echo.Logger;
import com.parse.ParseInstallation;

class InstallationSaver implements Runnable {


    InstallationSaver() {
    }

    @Override
    public void run() {
        try {
            ParseInstallation inst = ParseInstallation.getCurrentInstallation();
            inst.saveInBackground();
        } catch (Exception e) {
            Logger.e(e);
        }
    }
}
