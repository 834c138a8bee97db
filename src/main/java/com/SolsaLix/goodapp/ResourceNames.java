/*
 * Looks up the app's display name in two steps: the label's string resource id from the
 * application info, then the string itself.
 */
package com.SolsaLix.goodapp;

import android.content.Context;

/** The app's name, which the screens share when nothing is playing. */
final class ResourceNames {

    private ResourceNames() {
    }

    /** The string resource of the app's name, as its manifest labels it. */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Resolves any string id through the context's resources; pass it the id from getAppNameResId.
     */
    static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
