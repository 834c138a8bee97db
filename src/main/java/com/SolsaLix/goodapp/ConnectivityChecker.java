/*
 * Static checks backed by one stored application Context. setContext must run before any check, or
 * the lookup has no Context to use.
 */
package com.SolsaLix.goodapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Network and storage checks for code that holds no Context; the app's components set it. */
public final class ConnectivityChecker {

    private static Context context;

    private ConnectivityChecker() {
    }

    static void setContext(Context c) {
        // The application context is stored, so a caller's activity is never kept alive by this
        // static.
        context = c.getApplicationContext();
    }

    /** Any network is connected. */
    public static boolean isAvailable() {
        return hasNetwork(-1);
    }

    public static boolean isWifiConnected() {
        return hasNetwork(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected() {
        return hasNetwork(ConnectivityManager.TYPE_MOBILE);
    }

    /** External storage, where the cached files live, is mounted. */
    public static boolean isMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static boolean hasNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only the active network is examined. With Wi-Fi active and connected, isWifiConnected
        // and isAvailable are true and isMobileConnected is false. A type of -1 accepts any type.
        return info != null && info.isConnected() && (type < 0 || info.getType() == type);
    }
}
