/*
 * A bound client calls serviceRef.get() to reach the service. Because the reference is weak, it
 * gives null once the service has been collected.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
