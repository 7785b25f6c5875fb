/*
 * Pins down with fixed dates how ReminderScheduler picks the next trigger and reads offset lists,
 * and when DateMath repeats an entry on a day, with month ends and 29 February checked most.
 */
package ru.dradarix.velasmina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.junit.Test;

/** The date rules that reminders and the calendar rest on. */
public class ReminderRulesTest {
    /**
     * Reminder time of day. An offset is minutes before it, so 120 gives 7:00.
     */
    private static final LocalTime NINE = LocalTime.of(9, 0);

    /**
     * From Jan 31 the next triggers are Feb 28 in 2027 and then Mar 31, so each month counts from
     * the first date, not from the last trigger.
     */
    @Test public void monthlyFromThe31stKeepsTheMonthEnd() {
        LocalDate first = LocalDate.of(2027, 1, 31);
        assertEquals(LocalDateTime.of(2027, 2, 28, 9, 0),
                ReminderScheduler.nextTrigger(first, NINE, "monthly", 0, LocalDateTime.of(2027, 2, 1, 0, 0)));
        assertEquals(LocalDateTime.of(2027, 3, 31, 9, 0),
                ReminderScheduler.nextTrigger(first, NINE, "monthly", 0, LocalDateTime.of(2027, 3, 1, 0, 0)));
    }

    /**
     * From a leap day, a yearly reminder fires on 28 February in common years and on 29 February
     * again in 2028, both at 7:00.
     */
    @Test public void yearlyFrom29FebruaryFallsOn28InOtherYears() {
        LocalDate first = LocalDate.of(2024, 2, 29);
        assertEquals(LocalDateTime.of(2025, 2, 28, 7, 0),
                ReminderScheduler.nextTrigger(first, NINE, "yearly", 120, LocalDateTime.of(2025, 1, 1, 0, 0)));
        assertEquals(LocalDateTime.of(2028, 2, 29, 7, 0),
                ReminderScheduler.nextTrigger(first, NINE, "yearly", 120, LocalDateTime.of(2027, 3, 1, 0, 0)));
    }

    @Test public void aPastOneOffHasNoTrigger() {
        assertNull(ReminderScheduler.nextTrigger(LocalDate.of(2020, 5, 1), NINE, "none", 15, LocalDateTime.of(2020, 5, 2, 0, 0)));
    }

    /**
     * Non-numbers, duplicates, negatives and 525601 are dropped, and empty text gives 120. The
     * rest is sorted largest first and only eight are kept, so 1 falls off.
     */
    @Test public void offsetsAreCleanedSortedAndCapped() {
        assertEquals(List.of(30, 15), ReminderScheduler.parseOffsets("30, 15,abc,30,-5,525601"));
        assertEquals(List.of(120), ReminderScheduler.parseOffsets(""));
        assertEquals(List.of(9, 8, 7, 6, 5, 4, 3, 2), ReminderScheduler.parseOffsets("1,2,3,4,5,6,7,8,9"));
        assertEquals(Integer.valueOf(45), ReminderScheduler.firstCustomOffset(List.of(120, 45, 15)));
    }

    /**
     * From Jan 31, monthly hits Apr 30 but not Mar 30, and weekly hits Feb 14, two weeks on.
     * Nothing recurs before the start, and an unknown rule never matches.
     */
    @Test public void calendarRecurrence() {
        LocalDate end = LocalDate.of(2027, 1, 31);
        assertTrue(DateMath.recursOn(end, LocalDate.of(2027, 4, 30), "monthly"));
        assertFalse(DateMath.recursOn(end, LocalDate.of(2027, 3, 30), "monthly"));
        assertTrue(DateMath.recursOn(end, LocalDate.of(2027, 2, 14), "weekly"));
        assertFalse(DateMath.recursOn(end, LocalDate.of(2027, 1, 30), "daily"));
        assertTrue(DateMath.recursOn(LocalDate.of(2024, 2, 29), LocalDate.of(2025, 2, 28), "yearly"));
        assertFalse(DateMath.recursOn(end, LocalDate.of(2027, 2, 1), "unknown"));
    }
}
