/*
 * Test receiver that records every matching local broadcast so a test can inspect them after
 * idling the main looper. It must be registered before the code under test runs and unregistered
 * in teardown.
 */
package com.SolsaLix.goodapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** The app's local broadcasts that match a filter, kept in the order they came. */
final class LocalBroadcasts extends BroadcastReceiver {

    /**
     * Grows without limit; callers clear it when they want per-step results, as
     * PlaylistManagerTest does.
     */
    final List<Intent> received = new ArrayList<>();

    /** Listens as the app's receivers do: for the filter's actions in the default category. */
    void register(Context context, IntentFilter filter) {
        // Changes the caller's filter in place, so the same filter should not be reused with other
        // expectations.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }
}
