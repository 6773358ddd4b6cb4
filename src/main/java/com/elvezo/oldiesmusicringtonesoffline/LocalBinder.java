/*
 * Carries a weak reference to a service so a client in the same process can call it directly;
 * callers must check get() for null, which it returns once the service has been collected.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a service in the same process; serviceReference.get() gives the
 * service. The reference is weak so a client holding the binder does not keep a destroyed service.
 */
public class LocalBinder<T> extends Binder {

  public final WeakReference<T> serviceReference;

  public LocalBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}
