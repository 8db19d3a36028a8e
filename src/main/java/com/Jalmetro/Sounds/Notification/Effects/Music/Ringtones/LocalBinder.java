package com.Jalmetro.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's services hand to clients in the same process. It holds the service only
 * through a weak reference, so a client that keeps the binder does not keep a destroyed service
 * alive; serviceRef.get() then yields null.
 */
class LocalBinder<T> extends Binder {

    /**
     * T is the service class, so clients read it without a cast, after checking for null.
     */
    final WeakReference<T> serviceRef;

    LocalBinder(T service) {

        serviceRef = new WeakReference<>(service);
    }
}
