/*
 * Calls ReminderScheduler.rescheduleAll for every broadcast it receives, without checking the
 * intent's action.
 */
package ru.dradarix.velasmina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Восстанавливает локальные напоминания после загрузки устройства. */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ReminderScheduler.rescheduleAll(context);
    }
}
