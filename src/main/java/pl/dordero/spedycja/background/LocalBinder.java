/*
 * Wraps a service object so that onBind can return it and a client in the same process can get it
 * back through getService.
 */
package pl.dordero.spedycja.background;

import android.os.Binder;

/**
 * The binder that a bound client of the same process gets: it hands the service itself over.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
