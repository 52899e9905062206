/*
 * Lets a service hand itself to clients in the same process. The client calls serviceRef.get(),
 * which returns null once the service has been collected.
 */
package com.ixtelix.khadiii.androapp2020;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands a bound client its service. The reference is weak, so a client that
 * outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
