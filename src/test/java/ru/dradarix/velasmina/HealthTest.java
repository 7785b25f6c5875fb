/*
 * Exercises the health screens of MainActivity with a paid session saved before the activity
 * starts: period logging and its forecast, a health value and its chart, and pregnancy mode. tabs
 * keeps the navigation labels so that each test reaches a tab by index. DAY formats expected dates
 * the way the screen shows them, in MainActivity.RU.
 */
package ru.dradarix.velasmina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMMM", MainActivity.RU);
    private final LocalDate today = LocalDate.now();
    private Application app;
    private View root;
    private String[] tabs;

    @Before public void setUp() throws Exception {
        Screens.install();
        app = RuntimeEnvironment.getApplication();
        Screens.savePaidSession(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        tabs = AdaptiveLayout.from(activity).navLabels();
    }

    /**
     * Opens the period-start dialog, enters the date in ISO form and saves. The caller opens the
     * tab with the button first.
     */
    private void logPeriod(LocalDate start) {
        Screens.tap(root, "Месячные начались");
        Screens.type(Screens.dialog(), "Начало (yyyy-MM-dd)", start.toString());
        Screens.tap(Screens.dialog(), "Сохранить");
    }

    @Test public void twoLoggedPeriodsGiveTheForecast() {
        Screens.tap(root, tabs[2]);
        assertTrue(Screens.texts(root).contains("Отметьте начало месячных, чтобы увидеть прогноз."));
        // Starts 32 and 2 days ago give one 30-day gap, so the average is 30 and the next period
        // is due 30 days after the last start. The fertile window runs from 11 to 17 days after
        // that start. Today is cycle day 3, since the start day itself is day 1.
        logPeriod(today.minusDays(32));
        logPeriod(today.minusDays(2));
        LocalDate last = today.minusDays(2);
        List<String> texts = Screens.texts(root);
        assertTrue(texts.toString(), texts.contains("Средний цикл: 30 дн."));
        assertTrue(texts.contains("Следующие месячные: " + last.plusDays(30).format(DAY)));
        assertTrue(texts.contains("Фертильное окно: " + last.plusDays(11).format(DAY) + " – " + last.plusDays(17).format(DAY)));
        assertTrue(texts.contains("День цикла: 3"));
        assertEquals(2, new SecureStore(app).list("cycleLogs").length());

        Screens.tap(root, tabs[0]);
        assertTrue(Screens.texts(root).contains("День цикла 3"));
    }

    @Test public void aHealthValueSavedOnTodayIsStoredAndCharted() throws Exception {
        // The sleep row is two parents up from its label, so typing and tapping stay inside that
        // row. The non-numeric value stores nothing; 7.5 is stored with kind sleep and today's
        // date.
        ViewGroup sleep = (ViewGroup) Screens.find(root, "Сон (часы)").getParent().getParent();
        Screens.type(sleep, "Значение", "много");
        Screens.tap(sleep, "Сохранить");
        assertEquals(0, new SecureStore(app).list("healthLogs").length());
        Screens.type(sleep, "Значение", "7.5");
        Screens.tap(sleep, "Сохранить");

        JSONArray logs = new SecureStore(app).list("healthLogs");
        assertEquals(1, logs.length());
        JSONObject log = logs.getJSONObject(0);
        assertEquals("sleep", log.getString("kind"));
        assertEquals(today.toString(), log.getString("date"));
        assertEquals(7.5, log.getDouble("value"), 0);

        Screens.tap(root, tabs[2]);
        View chart = ((ViewGroup) Screens.find(root, "Сон (часы)").getParent()).getChildAt(1);
        // The chart's private values list is read by reflection to check that it holds the single
        // 7.5 point.
        Field values = HealthChartView.class.getDeclaredField("values");
        values.setAccessible(true);
        assertEquals(List.of(7.5f), values.get(chart));
    }

    @Test public void pregnancyModeShowsTheTermAndDueDate() {
        Screens.tap(root, tabs[2]);
        // A start 100 days ago gives 14 weeks and 2 days, since 100 is 14 × 7 + 2. The due date,
        // 180 days from today, is 280 days after that start.
        logPeriod(today.minusDays(100));
        Screens.tap(root, tabs[3]);
        Screens.tap(root, "Беременность");
        assertEquals("pregnancy", new SecureStore(app).profile().optString("healthMode"));
        List<String> texts = Screens.texts(root);
        assertTrue(texts.toString(), texts.contains("Срок: 14 нед. 2 дн."));
        assertTrue(texts.contains("Дней беременности: 100"));
        assertTrue(texts.contains("Предполагаемая дата родов: "
                + today.plusDays(180).format(DateTimeFormatter.ofPattern("d MMMM yyyy", MainActivity.RU))));
    }
}
