/*
 * Drives the app through Robolectric to add, edit and delete one goal, then checks in SecureStore
 * that only the goals list changed and the diary stayed empty.
 */
package ru.dradarix.velasmina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest {
    @Test public void aRecordIsAddedEditedAndDeletedInItsSectionOnly() throws Exception {
        // The in-memory keystore must be registered before any SecureStore or session store is
        // built.
        Screens.install();
        Application app = RuntimeEnvironment.getApplication();
        // Saved before the activity starts, so the app opens with a paid session.
        Screens.savePaidSession(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The fifth navigation label comes from AdaptiveLayout, so the tap follows whatever text
        // the layout gives that tab.
        Screens.tap(root, AdaptiveLayout.from(activity).navLabels()[4]);
        Screens.tap(root, "Цели");
        Screens.tap(root, "Добавить");
        // Saving with an empty title must show a toast and leave the dialog open, which the next
        // lines rely on.
        Screens.tap(Screens.dialog(), "Сохранить");
        assertEquals("Введите заголовок.", ShadowToast.getTextOfLatestToast());
        Screens.type(Screens.dialog(), "Заголовок", "Марафон");
        Screens.type(Screens.dialog(), "Заметка", "10 км к маю");
        Screens.tap(Screens.dialog(), "Сохранить");
        assertTrue(Screens.texts(root).contains("10 км к маю"));

        // Tapping the record's title opens it in the dialog for editing.
        Screens.tap(root, "Марафон");
        Screens.type(Screens.dialog(), "Заголовок", "Полумарафон");
        Screens.tap(Screens.dialog(), "Сохранить");
        SecureStore store = new SecureStore(app);
        // One entry after the edit shows it replaced the goal rather than adding a second one.
        assertEquals(1, store.list("goals").length());
        assertEquals("Полумарафон", store.list("goals").getJSONObject(0).getString("title"));
        assertEquals(0, store.list("diary").length());
        Screens.tap(root, "‹ Мой мир");
        Screens.tap(root, "Дневник");
        assertFalse(Screens.texts(root).contains("Полумарафон"));

        Screens.tap(root, "‹ Мой мир");
        Screens.tap(root, "Цели");
        Screens.tap(root, "Полумарафон");
        Screens.tap(Screens.dialog(), "Удалить");
        assertEquals(0, new SecureStore(app).list("goals").length());
    }
}
