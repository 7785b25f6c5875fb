/*
 * Covers events and their reminders: the calendar form in MainActivity, the alarms from
 * ReminderScheduler, the notification from ReminderReceiver and rescheduling by BootReceiver.
 * setUp grants the notification permission, and one test revokes it. alarms reads the trigger
 * times from the shadow AlarmManager, sorted so that lists compare whatever the scheduling order.
 * at computes an expected trigger time for tomorrow in the default zone.
 */
package ru.dradarix.velasmina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Fixed once per test instance, so the form input, the stored date and the expected alarm
     * times all refer to the same day.
     */
    private final LocalDate tomorrow = LocalDate.now().plusDays(1);
    private Application app;
    private MainActivity activity;
    private View root;

    @Before public void setUp() {
        Screens.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Index 1 opens the calendar, and "›" moves it on, which is why the new event is stored with
     * tomorrow's date.
     */
    private void openTomorrowsForm() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        Screens.tap(root, AdaptiveLayout.from(activity).navLabels()[1]);
        Screens.tap(root, "›");
        Screens.tap(root, "Новое событие");
    }

    private List<Long> alarms() {
        List<Long> times = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            times.add(alarm.getTriggerAtMs());
        }
        times.sort(null);
        return times;
    }

    private long at(LocalTime time, int minutesBefore) {
        // For example, 10:30 tomorrow minus 120 minutes is 08:30 and minus 15 is 10:15, each
        // turned into epoch milliseconds through the system default zone.
        return LocalDateTime.of(tomorrow, time).minusMinutes(minutesBefore).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Writes an event with two offsets straight to the store, without the form, so scheduling it
     * should set two alarms.
     */
    private JSONObject storedEvent() throws Exception {
        JSONObject event = new JSONObject().put("title", "Врач").put("date", tomorrow.toString()).put("time", "10:30")
                .put("repeat", "none").put("reminder", true).put("reminderOffsets", "120,15");
        return new SecureStore(app).add("events", event);
    }

    @Test public void formSavesTheEventOnTheCalendarWithOneAlarmPerOffset() throws Exception {
        Screens.savePaidSession(app);
        openTomorrowsForm();
        View form = Screens.dialog();
        Screens.type(form, "Название", "Врач");
        Screens.type(form, "Время (HH:mm)", "10:30");
        // Only the 15-minute chip is tapped, yet the saved offsets read "120,15", so the form
        // already carries the 120-minute offset.
        Screens.tap(form, "15 мин");
        Screens.tap(form, "Сохранить");

        JSONArray events = new SecureStore(app).list("events");
        assertEquals(1, events.length());
        assertEquals(tomorrow.toString(), events.getJSONObject(0).getString("date"));
        assertEquals("120,15", events.getJSONObject(0).getString("reminderOffsets"));
        assertEquals(List.of(at(LocalTime.of(10, 30), 120), at(LocalTime.of(10, 30), 15)), alarms());
        assertTrue(Screens.texts(root).contains("Врач"));

        // Edited through its card: the new time moves both alarms.
        Screens.tap(root, "Врач");
        // The edit keeps a single stored event and moves its alarms to 09:00 and 10:45.
        Screens.type(Screens.dialog(), "Время (HH:mm)", "11:00");
        Screens.tap(Screens.dialog(), "Сохранить");
        assertEquals(1, new SecureStore(app).list("events").length());
        assertEquals(List.of(at(LocalTime.of(11, 0), 120), at(LocalTime.of(11, 0), 15)), alarms());
    }

    /**
     * With no savePaidSession, the save is refused with a toast about the subscription, and
     * neither an event nor an alarm appears.
     */
    @Test public void withoutASubscriptionOrATitleNothingIsSaved() {
        openTomorrowsForm();
        Screens.type(Screens.dialog(), "Название", "Врач");
        Screens.tap(Screens.dialog(), "Сохранить");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("подписка"));
        assertEquals(0, new SecureStore(app).list("events").length());
        assertTrue(alarms().isEmpty());
    }

    @Test public void badInputIsRefusedWithAMessage() throws Exception {
        Screens.savePaidSession(app);
        openTomorrowsForm();
        Screens.tap(Screens.dialog(), "Сохранить");
        assertEquals("Введите название события.", ShadowToast.getTextOfLatestToast());
        Screens.type(Screens.dialog(), "Название", "Врач");
        // 25:00 is not a valid time. The refusal message starts with "Дата", and neither attempt
        // stores anything.
        Screens.type(Screens.dialog(), "Время (HH:mm)", "25:00");
        Screens.tap(Screens.dialog(), "Сохранить");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Дата"));
        assertEquals(0, new SecureStore(app).list("events").length());
    }

    @Test public void theAlarmPostsTheReminderWhoseTapOpensToday() throws Exception {
        ReminderScheduler.schedule(app, storedEvent());
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0);
        // The pending intent's saved intent is passed to onReceive the way the alarm would deliver
        // it.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new ReminderReceiver().onReceive(app, fired);

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(VelasminaApp.CHANNEL_ID, posted.get(0).getChannelId());
        // The shadow does not fix which of the two alarms comes first, so the expected text is
        // built from the offsetMinutes extra of the intent that fired.
        int lead = fired.getIntExtra("offsetMinutes", -1);
        assertEquals(ReminderScheduler.notificationBody("Врач", "10:30", lead),
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        root = controller.get().getWindow().getDecorView();
        // The activity is moved to another tab before newIntent, so the switch back to the Today
        // screen can be seen.
        Screens.tap(root, AdaptiveLayout.from(controller.get()).navLabels()[4]);
        controller.newIntent(open);
        assertTrue(Screens.texts(root).contains("Сегодня"));
    }

    @Test public void withoutThePermissionNothingIsPosted() throws Exception {
        // Revokes the permission that setUp granted; the alarm still reaches the receiver, but no
        // notification is posted.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ReminderScheduler.schedule(app, storedEvent());
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0);
        new ReminderReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test public void bootSetsAlarmsAgainWhileTheSwitchAndDeleteCancelThem() throws Exception {
        storedEvent();
        // Boot sets both alarms again. The settings switch clears them when turned off and sets
        // both again when turned on. Deleting the event from its calendar card cancels them.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, alarms().size());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        Screens.tap(root, AdaptiveLayout.from(activity).navLabels()[4]);
        Screens.tap(root, "Настройки");
        Screens.tap(root, "Напоминания о событиях");
        assertTrue(alarms().isEmpty());
        Screens.tap(root, "Напоминания о событиях");
        assertEquals(2, alarms().size());

        Screens.tap(root, AdaptiveLayout.from(activity).navLabels()[1]);
        Screens.tap(root, "›");
        Screens.tap(root, "Врач");
        Screens.tap(Screens.dialog(), "Удалить");
        assertEquals(0, new SecureStore(app).list("events").length());
        assertTrue(alarms().isEmpty());
    }
}
