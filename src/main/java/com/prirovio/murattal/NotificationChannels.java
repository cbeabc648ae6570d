/*
 * Wraps the NotificationChannel constructor in one static call that returns a new channel built
 * from the given id, name and importance.
 */
package com.prirovio.murattal;

import android.app.NotificationChannel;

// helper channel notifikasi
public abstract class NotificationChannels {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
