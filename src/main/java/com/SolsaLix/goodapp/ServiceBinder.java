/*
 * A Binder that carries a local service to clients bound in the same process, who read it back
 * through serviceRef.
 */
package com.SolsaLix.goodapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its local service; weak, so the binder does not keep the service alive. */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been garbage-collected, so every caller has to check
     * for null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
