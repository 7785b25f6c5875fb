/*
 * Posts a reminder notification built from the broadcast's extras, then asks ReminderScheduler to
 * schedule all reminders again. On Android 13 and later, a missing notification permission ends
 * the call before anything is posted or rescheduled. Missing title and time get default text, and
 * a missing event id still yields a notification with shared fallback ids.
 */
package ru.dradarix.velasmina;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public final class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String eventId = intent.getStringExtra("eventId");
        String title = intent.getStringExtra("title");
        String time = intent.getStringExtra("eventTime");
        int lead = intent.getIntExtra("offsetMinutes", ReminderScheduler.DEFAULT_OFFSET_MINUTES);
        if (title == null || title.trim().isEmpty()) title = "Событие";
        if (time == null || time.isEmpty()) time = "09:00";

        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each event id gets its own request code, so tapping one reminder does not reuse
        // another's PendingIntent; all events without an id share code 0.
        int requestCode = eventId == null ? 0 : eventId.hashCode();
        PendingIntent pending = PendingIntent.getActivity(
                context,
                requestCode,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The body text is built twice from the same arguments, for the collapsed text and the
        // expanded BigTextStyle.
        Notification notification = new Notification.Builder(context, VelasminaApp.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("VELASMINA — скоро важное")
                .setContentText(ReminderScheduler.notificationBody(title, time, lead))
                .setStyle(new Notification.BigTextStyle()
                        .bigText(ReminderScheduler.notificationBody(title, time, lead)))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setCategory(Notification.CATEGORY_REMINDER)
                .build();

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            // XOR with the lead time keeps two reminders for one event at different offsets apart,
            // while a repeat with the same offset replaces the earlier one; with lead 0 the id is
            // just the hash.
            int id = (eventId == null ? title : eventId).hashCode() ^ lead;
            manager.notify(id, notification);
        }

        // Runs after posting so that the remaining reminders are scheduled again.
        ReminderScheduler.rescheduleAll(context);
    }
}
