/*
 * Stateless calendar arithmetic on java.time.LocalDate for the cycle, pregnancy and reminder
 * features. The next period, ovulation and fertile window all come from one period start plus a
 * cycle length clamped to 15..60 days. The average and spread of cycle length come from the gaps
 * between sorted period starts, and gaps outside 15..60 are ignored. Pregnancy counters count from
 * the last period start, and recursOn tests whether a repeating event falls on a given day.
 */
package ru.dradarix.velasmina;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Расчёты дат цикла, беременности и повторов без зависимостей от Android. */
public final class DateMath {
    private DateMath() {}

    public static LocalDate nextPeriod(LocalDate periodStart, int cycleLength) {
        // Example: a start on 1 March with length 28 gives 29 March; a length of 10 is raised to
        // 15.
        return periodStart.plusDays(clamp(cycleLength, 15, 60));
    }

    /** Приблизительная оценка: за 14 дней до следующих месячных. */
    public static LocalDate estimatedOvulation(LocalDate periodStart, int cycleLength) {
        return nextPeriod(periodStart, cycleLength).minusDays(14);
    }

    public static LocalDate fertileStart(LocalDate periodStart, int cycleLength) {
        // The window runs from five days before the estimated ovulation to one day after, seven
        // days inclusive. For a 28-day cycle that is start+9 through start+15.
        return estimatedOvulation(periodStart, cycleLength).minusDays(5);
    }

    public static LocalDate fertileEnd(LocalDate periodStart, int cycleLength) {
        return estimatedOvulation(periodStart, cycleLength).plusDays(1);
    }

    public static int cycleDay(LocalDate periodStart, LocalDate day) {
        // The start day itself is day 1, and days before the start return 0.
        long days = ChronoUnit.DAYS.between(periodStart, day);
        if (days < 0) return 0;
        return (int) days + 1;
    }

    public static int averageCycleLength(List<LocalDate> starts, int fallback) {
        if (starts == null || starts.size() < 2) return clamp(fallback, 15, 60);
        // Sorts a copy, so the caller's list is not reordered. Duplicate dates make 0-day gaps,
        // which the 15..60 filter drops.
        List<LocalDate> sorted = new ArrayList<>(starts);
        Collections.sort(sorted);
        List<Integer> intervals = new ArrayList<>();
        for (int i = 1; i < sorted.size(); i++) {
            int days = (int) ChronoUnit.DAYS.between(sorted.get(i - 1), sorted.get(i));
            if (days >= 15 && days <= 60) intervals.add(days);
        }
        if (intervals.isEmpty()) return clamp(fallback, 15, 60);
        // Only the last six valid gaps count. Example: gaps 28, 30 and 29 sum to 87, giving 29.
        int start = Math.max(0, intervals.size() - 6);
        int sum = 0;
        for (int i = start; i < intervals.size(); i++) sum += intervals.get(i);
        return Math.round(sum / (float) (intervals.size() - start));
    }

    public static int cycleVariation(List<LocalDate> starts) {
        // Needs at least two valid gaps and returns longest minus shortest. Example: gaps 26, 31
        // and 28 give 5.
        if (starts == null || starts.size() < 3) return 0;
        List<LocalDate> sorted = new ArrayList<>(starts);
        Collections.sort(sorted);
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int count = 0;
        for (int i = 1; i < sorted.size(); i++) {
            int days = (int) ChronoUnit.DAYS.between(sorted.get(i - 1), sorted.get(i));
            if (days >= 15 && days <= 60) {
                min = Math.min(min, days);
                max = Math.max(max, days);
                count++;
            }
        }
        if (count < 2) return 0;
        return max - min;
    }

    /**
     * Число дней от начала до конца включительно, в пределах от 1 до 15.
     * Без дат или при конце раньше начала используется запасное значение.
     */
    public static int inclusiveDays(LocalDate start, LocalDate end, int fallback) {
        if (start == null || end == null || end.isBefore(start)) {
            return clamp(fallback, 1, 15);
        }
        // Inclusive count: the same day gives 1, and a 20-day span is capped at 15.
        return clamp((int) ChronoUnit.DAYS.between(start, end) + 1, 1, 15);
    }

    /**
     * Predicted delivery day: 280 days from the first day of the last menstrual
     * period.
     */
    public static LocalDate estimatedDueDate(LocalDate lastMenstrualPeriodStart) {
        return lastMenstrualPeriodStart.plusDays(280L);
    }

    public static int pregnancyDays(LocalDate lastMenstrualPeriodStart, LocalDate day) {
        // Days before the period start count as 0.
        return Math.max(0, (int) ChronoUnit.DAYS.between(lastMenstrualPeriodStart, day));
    }

    public static int pregnancyWeek(LocalDate lastMenstrualPeriodStart, LocalDate day) {
        // Completed weeks, capped at 42. Example: 45 days give week 6, day 3 of that week.
        return Math.min(42, pregnancyDays(lastMenstrualPeriodStart, day) / 7);
    }

    public static int pregnancyDayInWeek(LocalDate lastMenstrualPeriodStart, LocalDate day) {
        // Not capped, so past 294 days the day-in-week keeps cycling while the week stays at 42.
        return pregnancyDays(lastMenstrualPeriodStart, day) % 7;
    }

    public static boolean recursOn(LocalDate anchor, LocalDate day, String recurrence) {
        // Days before the anchor never match, and the anchor day itself matches under every rule.
        if (anchor == null || day == null || day.isBefore(anchor)) return false;
        long diff = ChronoUnit.DAYS.between(anchor, day);
        switch (recurrence == null ? "none" : recurrence) {
            case "daily": return true;
            case "weekly": return diff % 7 == 0;
            // Для 31 числа в более короткие месяцы используем последний день месяца,
            // чтобы повтор не «проваливался» календарно.
            case "monthly": return day.getDayOfMonth() == Math.min(anchor.getDayOfMonth(), day.lengthOfMonth());
            // The same clamp as monthly: an anchor on 29 February matches 28 February in non-leap
            // years.
            case "yearly": return day.getMonth() == anchor.getMonth()
                    && day.getDayOfMonth() == Math.min(anchor.getDayOfMonth(), day.lengthOfMonth());
            // Null, "none" and any unrecognised value match only the anchor day.
            default: return day.equals(anchor);
        }
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
