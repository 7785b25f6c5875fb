/*
 * Runs the backup screen end to end under Robolectric, and also calls the backup and vault code
 * directly. setUp seeds a SecureStore with one photo whose original sits in the PhotoVault, one
 * photo record with no original, and one reminder event for tomorrow, then opens MainActivity on
 * the backup screen. answer and restore reply to the activity's next started-for-result intent
 * with a file URI, so the button that opens the document request must be tapped first. alarms
 * counts what the shadow AlarmManager holds, which is how a wipe and a restore are seen to cancel
 * and rebuild reminders.
 */
package ru.dradarix.velasmina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics lets PhotosTest.image draw and compress a real bitmap for the vault to import.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest {
    private static final char[] PASSWORD = "secret-1".toCharArray();
    private Application app;
    private SecureStore store;
    private PhotoVault vault;
    private File photo;
    private MainActivity activity;
    private View root;

    @Before public void setUp() throws Exception {
        Screens.install();
        app = RuntimeEnvironment.getApplication();
        store = new SecureStore(app);
        vault = new PhotoVault(app);
        photo = PhotosTest.image(app, "photo.png", Color.MAGENTA);
        vault.importPhoto(Uri.fromFile(photo), "photo-0001");
        store.add("photos", AccountApi.object("id", "photo-0001", "name", "photo.png"));
        // A photo whose original is gone from the vault; a copy leaves it out.
        store.add("photos", AccountApi.object("id", "photo-0002", "name", "lost.png"));
        // The event has a single reminder offset, 60 minutes, so a successful restore is expected
        // to leave exactly one scheduled alarm.
        store.add("events", AccountApi.object("title", "Врач", "date", LocalDate.now().plusDays(1).toString(),
                "time", "10:00", "reminder", true, "reminderOffsets", "60"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        // The navigation labels come from AdaptiveLayout, so the test reaches the screen by index
        // 4 instead of hard-coding its text.
        Screens.tap(root, AdaptiveLayout.from(activity).navLabels()[4]);
        Screens.tap(root, "Резервная копия");
    }

    /**
     * Answers the request with RESULT_OK and the file as data; idle lets the result handler finish
     * before the caller asserts. If the tap started no activity, getNextStartedActivityForResult
     * returns null and reading its intent throws.
     */
    private void answer(View where, String button, File file) {
        Screens.tap(where, button);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Screens.idle();
    }

    /**
     * Chooses the copy, then fills the password dialog that follows and confirms; Screens.dialog
     * is looked up again for each step.
     */
    private void restore(File copy, String password) {
        answer(root, "Восстановить", copy);
        Screens.type(Screens.dialog(), "Пароль копии", password);
        Screens.tap(Screens.dialog(), "Восстановить");
    }

    private int alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
    }

    @Test public void anExportErasedAndRestoredBringsEverythingBack() throws Exception {
        File copy = new File(app.getCacheDir(), "velasmina-backup.vlsm");
        Screens.type(root, "Пароль копии", "123");
        Screens.tap(root, "Создать копию");
        // "123" has three characters, and the toast names a minimum starting at 6.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("от 6"));
        Screens.type(root, "Пароль копии", "secret-1");
        answer(root, "Создать копию", copy);
        assertEquals("Копия сохранена", ShadowToast.getTextOfLatestToast());

        // Schedules the event's alarm, so the wipe below has one to cancel and alarms() must fall
        // to 0.
        ReminderScheduler.rescheduleAll(app);
        Screens.tap(root, "Удалить все данные");
        Screens.tap(Screens.dialog(), "Удалить всё");
        assertEquals(0, new SecureStore(app).list("events").length());
        assertEquals(0, new SecureStore(app).list("photos").length());
        assertTrue(!vault.hasOriginal("photo-0001") && alarms() == 0);

        // A wrong password must leave the store as the wipe left it.
        restore(copy, "wrong-password");
        assertEquals("Неверный пароль или повреждённая копия", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new SecureStore(app).list("events").length());

        restore(copy, "secret-1");
        // Only one photo comes back, matching the single original that was in the vault when the
        // copy was made.
        assertEquals("Копия восстановлена, фото: 1", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new SecureStore(app).list("photos").length());
        assertEquals("Врач", new SecureStore(app).list("events").getJSONObject(0).getString("title"));
        ByteArrayOutputStream original = new ByteArrayOutputStream();
        vault.exportOriginal("photo-0001", original);
        // The restored original must equal the source PNG byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), original.toByteArray());
        assertEquals(1, alarms());
    }

    @Test public void theOldTextCopyImportsAsLegacy() throws Exception {
        File copy = new File(app.getCacheDir(), "old.txt");
        // exportBackup writes the older text form; saved as a .txt file, it goes through the same
        // restore button, and the toast marks it as the old format.
        Files.write(copy.toPath(), store.exportBackup(PASSWORD).getBytes("UTF-8"));
        restore(copy, "secret-1");
        assertEquals("Копия восстановлена (старый формат)", ShadowToast.getTextOfLatestToast());
    }

    @Test public void anArchiveWhoseInstallFailsChangesNothing() throws Exception {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        VaultBackup.exportArchive(archive, PASSWORD, store, vault);

        // The install of the photo fails: a folder stands where the file goes. The document rolls back.
        store.delete("events", store.list("events").getJSONObject(0).getString("id"));
        vault.delete("photo-0001");
        // mkdirs makes the photo's target .vph path a directory with a child, so the photo file
        // cannot be written there and importArchive must throw.
        assertTrue(new File(app.getNoBackupFilesDir(), "moments/photo-0001.vph/x").mkdirs());
        assertThrows(IllegalArgumentException.class, () -> VaultBackup.importArchive(
                new ByteArrayInputStream(archive.toByteArray()), PASSWORD, store, vault));
        // The event deleted before the import must not come back after the failed import.
        assertEquals(0, store.list("events").length());
    }

    @Test public void theTextCopyAcceptsOnlySchemaOneToThree() throws Exception {
        // root is a private field of SecureStore, so it is reached by reflection to set
        // schemaVersion to 4 before exporting; a fresh store must refuse the copy with this exact
        // message.
        Field root = SecureStore.class.getDeclaredField("root");
        root.setAccessible(true);
        ((JSONObject) root.get(store)).put("schemaVersion", 4);
        String copy = store.exportBackup(PASSWORD);
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> new SecureStore(app).importBackup(copy, PASSWORD));
        assertEquals("Неподдерживаемая версия копии", refused.getMessage());
    }
}
