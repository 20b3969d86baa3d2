/*
 * Wraps a service object in a Binder so that a client in the same process can cast it and call the
 * service directly.
 */
package com.Telsato.Songofflinemusic;

import android.os.Binder;

/**
 * The binder that a bound client receives; it hands the client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
