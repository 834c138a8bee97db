package com.SolsaLix.goodapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its local service. */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(final T service) {
        serviceRef = new WeakReference<>(service);
    }
}
