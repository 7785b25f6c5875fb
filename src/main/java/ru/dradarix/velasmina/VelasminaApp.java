/*
 * Registers the reminder notification channel under CHANNEL_ID when the app process starts, so
 * notifications posted to that id have a channel.
 */
package ru.dradarix.velasmina;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class VelasminaApp extends Application {
    public static final String CHANNEL_ID = "velasmina_reminders";

    @Override public void onCreate() {
        super.onCreate();
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Личные локальные напоминания. Данные не передаются в интернет.");
        // Creating a channel that already exists does not duplicate it, so this runs on every
        // start.
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
