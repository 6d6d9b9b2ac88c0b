/*
 * Application subclass whose onCreate turns RoboGuice annotation databases off after the
 * framework's own setup.
 */
package com.fenvitor.player.library;

import android.app.Application;

import roboguice.RoboGuice;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // disable RoboGuice annotation databases
        RoboGuice.setUseAnnotationDatabases(false);
    }

}
