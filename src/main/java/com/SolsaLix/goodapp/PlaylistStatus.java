/*
 * Lists the states of loading, expanding and saving a playlist: each has an in-progress value, its
 * outcomes and an error value, plus UNKNOWN.
 */
package com.SolsaLix.goodapp;

/**
 * What a playlist manager last did with its playlist. Stored by name in preferences and extras,
 * so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
