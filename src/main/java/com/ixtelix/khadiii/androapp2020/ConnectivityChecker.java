/*
 * Reports whether the device has an active network connection; init must be called first, because
 * until then every check returns false.
 */
package com.ixtelix.khadiii.androapp2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the system's connectivity service with the application context given by init.
 */
public final class ConnectivityChecker {
    /**
     * Volatile, because init and the checks may run on different threads.
     */
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        // Keeps the application context where one exists, so no short-lived context is held
        // statically; otherwise the given context is used.
        appContext = app != null ? app : context;
    }

    public static boolean isConnected() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network and a network that is not connected both count as offline.
        return info != null && info.isConnected();
    }

    /** No setting limits downloads, so any connection allows them. */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
