/*
 * Works only within one process: getService returns the very object given to the constructor,
 * typed as T.
 */
package com.wellator.hamod8;

import android.os.Binder;

/**
 * Hands a caller bound in this process the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
