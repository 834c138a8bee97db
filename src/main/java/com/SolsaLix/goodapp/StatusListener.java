/*
 * Callback for status changes of cache items, keyed by the item's key string.
 */
package com.SolsaLix.goodapp;

/** Told of every status change of a cache item. */
interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
