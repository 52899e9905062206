/*
 * Calls ConnectivityChecker.init with the application when the process starts, before any screen
 * runs.
 */
package com.ixtelix.khadiii.androapp2020;

import android.app.Application;

/**
 * The application: hands its context to the classes that need one without a caller's.
 */
public class AndroApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
    }
}
