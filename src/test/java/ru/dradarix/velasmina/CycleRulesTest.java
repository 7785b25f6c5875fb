/*
 * Checks DateMath's cycle and pregnancy arithmetic on plain dates; starts builds the list of
 * period start dates from START by adding each gap to the previous start.
 */
package ru.dradarix.velasmina;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The cycle and pregnancy arithmetic behind Здоровье and Беременность. */
public class CycleRulesTest {
    private static final LocalDate START = LocalDate.of(2026, 1, 1);

    private static List<LocalDate> starts(int... gaps) {
        List<LocalDate> starts = new ArrayList<>(List.of(START));
        for (int gap : gaps) starts.add(starts.get(starts.size() - 1).plusDays(gap));
        return starts;
    }

    @Test public void averageDropsImplausibleGapsAndKeepsTheLastSix() {
        // Gaps 28, 90, 30 and 5 give 29, the mean of 28 and 30 with the 90 and the 5 dropped. A 20
        // followed by six 30s gives 30, because only the last six gaps count. A lone 90-day gap
        // with 75 passed gives 60.
        assertEquals(29, DateMath.averageCycleLength(starts(28, 90, 30, 5), 40));
        assertEquals(30, DateMath.averageCycleLength(starts(20, 30, 30, 30, 30, 30, 30), 28));
        assertEquals(60, DateMath.averageCycleLength(starts(90), 75));
    }

    @Test public void variationNeedsThreeStarts() {
        assertEquals(0, DateMath.cycleVariation(starts(28)));
        // Two starts give a single gap and a variation of 0; gaps of 28 and 32 give 4.
        assertEquals(4, DateMath.cycleVariation(starts(28, 32)));
    }

    @Test public void periodDaysFallBackAndClamp() {
        // A missing end falls back to 5. An end before the start and a 31-day span both come out
        // as 15. An end two days later counts 3 days inclusive.
        assertEquals(5, DateMath.inclusiveDays(START, null, 5));
        assertEquals(15, DateMath.inclusiveDays(START, START.minusDays(1), 40));
        assertEquals(15, DateMath.inclusiveDays(START, START.plusDays(30), 5));
        assertEquals(3, DateMath.inclusiveDays(START, START.plusDays(2), 5));
    }

    @Test public void pregnancyWeekStopsAt42() {
        // 320 days is 45 weeks and 5 days: the week stops at 42, while the day within the week
        // stays 5. A date before the start counts 0 days.
        assertEquals(42, DateMath.pregnancyWeek(START, START.plusDays(320)));
        assertEquals(5, DateMath.pregnancyDayInWeek(START, START.plusDays(320)));
        assertEquals(0, DateMath.pregnancyDays(START, START.minusDays(3)));
    }
}
