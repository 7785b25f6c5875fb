/*
 * Schedules Android alarms that broadcast reminders ahead of events stored as JSON objects.
 * schedule first clears the event's alarms, then turns each parsed offset into the next trigger
 * time after now, following the event's repeat rule. Each alarm is keyed by a request code built
 * from the event id and the offset's position. cancel walks the same positions so it finds every
 * alarm schedule could have made, and rescheduleAll and cancelAll apply these two to each entry of
 * the store's "events" list. Helpers parse offsets, step through recurrences and build the
 * notification text.
 */
package ru.dradarix.velasmina;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReminderScheduler {
    static final int DEFAULT_OFFSET_MINUTES = 120;
    /**
     * Caps the alarms per event and also bounds the request codes that cancel searches, so
     * schedule and cancel must loop over the same limit.
     */
    private static final int MAX_OFFSETS = 8;

    private ReminderScheduler() {
    }

    public static void schedule(Context context, JSONObject event) {
        if (event == null) return;
        String eventId = event.optString("id");
        if (eventId.isEmpty()) return;
        // Cancelling before any early return means an event whose reminder was switched off, or
        // whose offset list shrank, keeps no stale alarms.
        cancel(context, eventId);
        if (!event.optBoolean("reminder", false)) return;
        SecureStore store = new SecureStore(context.getApplicationContext());
        if (!store.settings().optBoolean("notifications", true)) return;
        LocalDate firstDate;
        LocalTime eventTime;
        // A missing or malformed date ends scheduling without an alarm, and the time falls back to
        // 09:00 when absent.
        try {
            firstDate = LocalDate.parse(event.optString("date"));
            eventTime = LocalTime.parse(event.optString("time", "09:00"));
        } catch (Exception error) {
            return;
        }
        List<Integer> offsets = parseOffsets(event.optString("reminderOffsets"));
        String repeat = event.optString("repeat", "none");
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        for (int index = 0; index < offsets.size() && index < MAX_OFFSETS; index++) {
            int offsetMinutes = offsets.get(index);
            // For an event at 10:00 today with offset 120 and now 08:30, the first candidate is
            // 08:00 today, which is not after now, so a daily event moves to 08:00 tomorrow and a
            // non-repeating one is skipped.
            LocalDateTime trigger = nextTrigger(firstDate, eventTime, repeat, offsetMinutes, LocalDateTime.now());
            if (trigger == null) continue;
            Intent intent = new Intent(context, ReminderReceiver.class)
                    .putExtra("eventId", eventId)
                    .putExtra("title", event.optString("title", "Событие"))
                    .putExtra("eventTime", eventTime.toString())
                    .putExtra("offsetMinutes", offsetMinutes);
            // The request code depends on the offset's position, so rescheduling reuses the same
            // slots and FLAG_UPDATE_CURRENT replaces their extras.
            PendingIntent pending = PendingIntent.getBroadcast(context, requestCode(eventId, index), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long triggerAt = trigger.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            // On Android 12 and later without exact-alarm permission, an inexact alarm is used
            // instead, and the system may deliver it later than triggerAt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
            } else {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
            }
        }
    }

    public static void cancel(Context context, String eventId) {
        if (eventId == null || eventId.isEmpty()) return;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        for (int index = 0; index < MAX_OFFSETS; index++) {
            Intent intent = new Intent(context, ReminderReceiver.class);
            // FLAG_NO_CREATE yields null when nothing matches, so only alarms that exist are
            // cancelled; matching ignores extras, so this bare intent finds the ones created with
            // extras.
            PendingIntent pending = PendingIntent.getBroadcast(context, requestCode(eventId, index), intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pending != null) {
                manager.cancel(pending);
                pending.cancel();
            }
        }
        // Also cancels an alarm registered under the plain id hash.
        PendingIntent legacy = PendingIntent.getBroadcast(context, eventId.hashCode(),
                new Intent(context, ReminderReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (legacy != null) {
            manager.cancel(legacy);
            legacy.cancel();
        }
    }

    public static void rescheduleAll(Context context) {
        SecureStore store = new SecureStore(context.getApplicationContext());
        // With notifications disabled this returns without scheduling and leaves any existing
        // alarms in place.
        if (!store.settings().optBoolean("notifications", true)) return;
        JSONArray events = store.list("events");
        for (int index = 0; index < events.length(); index++) {
            schedule(context, events.optJSONObject(index));
        }
    }

    public static void cancelAll(Context context) {
        JSONArray events = new SecureStore(context.getApplicationContext()).list("events");
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.optJSONObject(index);
            if (event != null) cancel(context, event.optString("id"));
        }
    }

    /**
     * Keeps integers from 0 to 525600 minutes, drops duplicates and sorts largest first, keeping
     * at most eight; "30, 120,x,30" gives [120, 30], and empty or all-invalid input gives [120].
     */
    static List<Integer> parseOffsets(String raw) {
        LinkedHashSet<Integer> values = new LinkedHashSet<>();
        if (raw != null) {
            for (String part : raw.split(",")) {
                try {
                    int minutes = Integer.parseInt(part.trim());
                    if (minutes >= 0 && minutes <= 525_600) values.add(minutes);
                } catch (Exception ignored) {
                    // Entries that are not numbers are skipped.
                }
            }
        }
        if (values.isEmpty()) values.add(DEFAULT_OFFSET_MINUTES);
        List<Integer> unique = new ArrayList<>(values);
        unique.sort(Collections.reverseOrder());
        if (unique.size() > MAX_OFFSETS) return new ArrayList<>(unique.subList(0, MAX_OFFSETS));
        return unique;
    }

    /**
     * Returns the first non-null offset outside 15, 30, 60, 120 and 1440, or null when there is
     * none or the list is null.
     */
    static Integer firstCustomOffset(List<Integer> offsets) {
        if (offsets == null) return null;
        for (Integer offset : offsets) {
            if (offset == null) continue;
            if (offset != 15 && offset != 30 && offset != 60 && offset != DEFAULT_OFFSET_MINUTES && offset != 1440) {
                return offset;
            }
        }
        return null;
    }

    /**
     * Steps from firstDate by the repeat rule until date and time minus the offset is strictly
     * after now; any other repeat value returns null after the first check, and 4000 steps limit
     * the search to about eleven years for daily events.
     */
    static LocalDateTime nextTrigger(LocalDate firstDate, LocalTime time, String repeat, int offsetMinutes, LocalDateTime now) {
        LocalDate date = firstDate;
        for (int attempts = 0; attempts < 4000; attempts++) {
            LocalDateTime trigger = LocalDateTime.of(date, time).minusMinutes(offsetMinutes);
            if (trigger.isAfter(now)) return trigger;
            if ("daily".equals(repeat)) date = date.plusDays(1);
            else if ("weekly".equals(repeat)) date = date.plusWeeks(1);
            else if ("monthly".equals(repeat)) date = nextMonth(firstDate, date);
            else if ("yearly".equals(repeat)) date = nextYear(firstDate, date);
            else return null;
        }
        return null;
    }

    /**
     * Always clamps the first date's day rather than the current one, so a series starting Jan 31
     * runs Feb 28 (or 29), then Mar 31.
     */
    private static LocalDate nextMonth(LocalDate first, LocalDate current) {
        YearMonth next = YearMonth.from(current).plusMonths(1);
        return next.atDay(Math.min(first.getDayOfMonth(), next.lengthOfMonth()));
    }

    /**
     * A Feb 29 start falls on Feb 28 in common years and returns to Feb 29 in leap years.
     */
    private static LocalDate nextYear(LocalDate first, LocalDate current) {
        int year = current.getYear() + 1;
        int day = Math.min(first.getDayOfMonth(), YearMonth.of(year, first.getMonth()).lengthOfMonth());
        return LocalDate.of(year, first.getMonth(), day);
    }

    /**
     * Wording is chosen in order: zero, exactly 120, exactly 1440, whole hours (180 gives 3, and
     * 60 gives 1), otherwise minutes.
     */
    static String notificationBody(String title, String eventTime, int offsetMinutes) {
        if (offsetMinutes == 0) return String.format(Locale.forLanguageTag("ru"), "Сейчас начинается «%s».", title);
        if (offsetMinutes == DEFAULT_OFFSET_MINUTES) return String.format(Locale.forLanguageTag("ru"), "Через 2 часа у вас «%s» в %s.", title, eventTime);
        if (offsetMinutes == 1440) return String.format(Locale.forLanguageTag("ru"), "Завтра у вас «%s» в %s.", title, eventTime);
        if (offsetMinutes % 60 == 0) return String.format(Locale.forLanguageTag("ru"), "Через %d ч. у вас «%s» в %s.", offsetMinutes / 60, title, eventTime);
        return String.format(Locale.forLanguageTag("ru"), "Через %d мин. у вас «%s» в %s.", offsetMinutes, title, eventTime);
    }

    /**
     * Positions 0 to 7 keep one event's slots apart; the multiplication wraps silently on int
     * overflow.
     */
    private static int requestCode(String eventId, int index) {
        return eventId.hashCode() * 31 + index;
    }
}
