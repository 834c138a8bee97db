package com.SolsaLix.goodapp;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens call it where a content ad would load or refresh, and
 * it shows no ad.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Context context, LinearLayout container) {
    }

    static void refresh() {
    }
}
