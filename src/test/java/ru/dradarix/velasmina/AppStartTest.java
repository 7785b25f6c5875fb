/*
 * Smoke test of app start: the application creates its notification channel under the configured
 * name, and MainActivity opens with every navigation label visible and the app title on screen.
 * Tapping the fifth label shows the "Мой мир" screen.
 */
package ru.dradarix.velasmina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before public void setUp() { Screens.install(); }

    @Test public void startCreatesTheChannelAndOpensOnTodayWithFiveTabs() {
        VelasminaApp app = (VelasminaApp) RuntimeEnvironment.getApplication();
        // getNotificationChannel returns null when no channel with this id exists, so the
        // following line would throw instead of failing an assert.
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(VelasminaApp.CHANNEL_ID);
        assertEquals(app.getString(R.string.notification_channel), channel.getName().toString());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        for (String label : AdaptiveLayout.from(activity).navLabels()) {
            // The label is the assertion message, so a failure names the missing tab.
            assertTrue(label, Screens.find(root, label) != null);
        }
        assertTrue(Screens.texts(root).contains("VELASMINA"));
        String[] labels = AdaptiveLayout.from(activity).navLabels();
        Screens.tap(root, labels[4]);
        assertTrue(Screens.texts(root).contains("Мой мир"));
    }
}
