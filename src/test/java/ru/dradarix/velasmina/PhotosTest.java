/*
 * Tests the Moments screen and PhotoVault: importing photos through the document picker, the
 * viewer's swipe, export and delete, the plan limit, the home cover and its crop gesture, and the
 * vault's rules on ids and files. answer replies to the picker or creator the same way as in
 * BackupTest, and returns the request so its action can be checked. findView, touch, translationY
 * and swipeLeft locate views and send gestures by hand. image is package-visible because
 * BackupTest uses it too.
 */
package ru.dradarix.velasmina;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics lets bitmaps be drawn, compressed and read back pixel by pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
    private Application app;
    private MainActivity activity;
    private View root;

    @Before public void setUp() {
        Screens.install();
        app = RuntimeEnvironment.getApplication();
    }

    private void openMoments() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        Screens.tap(root, AdaptiveLayout.from(activity).navLabels()[4]);
        Screens.tap(root, "Моменты");
    }

    /**
     * Writes a 64×48 PNG filled with one colour into the cache directory; an earlier file with the
     * same name is overwritten.
     */
    static File image(Application app, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }

    /** Taps the button and answers the document picker or creator it opens. */
    private Intent answer(View where, String button, File file) {
        Screens.tap(where, button);
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Screens.idle();
        return request;
    }

    private int pixel(ImageView view) {
        // Every test image is one solid colour, so the single pixel at (5, 5) tells which image is
        // shown.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5);
    }

    @Test public void importedPhotosAreEncryptedShownSwipedAndExported() throws Exception {
        File red = image(app, "red.png", Color.RED);
        File blue = image(app, "blue.png", Color.BLUE);
        openMoments();
        answer(root, "Добавить фото", red);
        answer(root, "Добавить фото", blue);

        JSONArray records = new SecureStore(app).list("photos");
        assertEquals(2, records.length());
        String redId = records.getJSONObject(0).getString("id");
        File stored = new File(app.getNoBackupFilesDir(), "moments/" + redId + ".vph");
        // ISO-8859-1 maps each byte to one character, so the ASCII "PNG" of the file signature
        // would be found if the PNG bytes were stored as they are.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1").contains("PNG"));
        assertTrue(Screens.texts(root).contains("План НЕЖНОСТЬ: 2 из 20"));
        assertNotNull(new PhotoVault(app).loadThumbnail(redId));

        // Newest first: the blue one opens; a swipe to the left shows the red one.
        ViewGroup page = (ViewGroup) Screens.find(root, "План НЕЖНОСТЬ: 2 из 20").getParent();
        // The first child of the page's last child is the newest photo, the blue one.
        View first = ((ViewGroup) page.getChildAt(page.getChildCount() - 1)).getChildAt(0);
        first.performClick();
        Screens.idle();
        ZoomImageView viewer = findView(Screens.dialog(), ZoomImageView.class);
        assertEquals(Color.BLUE, pixel(viewer));
        swipeLeft(viewer);
        assertEquals(Color.RED, pixel(viewer));

        File exported = new File(app.getCacheDir(), "exported.png");
        // Export must ask for ACTION_CREATE_DOCUMENT and write the red original byte for byte.
        // Delete in the viewer then removes one record and the red photo's .vph file.
        Intent request = answer(Screens.dialog(), "Экспорт", exported);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertArrayEquals(Files.readAllBytes(red.toPath()), Files.readAllBytes(exported.toPath()));

        Screens.tap(Screens.dialog(), "Удалить");
        assertEquals(1, new SecureStore(app).list("photos").length());
        assertFalse(stored.exists());
    }

    /**
     * Searches depth first, starting with the view itself, and returns the first view of the type,
     * or null if there is none.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A touch event with the given pointers, each as id, x and y. */
    private static MotionEvent touch(long down, int action, float... idXY) {
        // idXY holds triples, so count is its length divided by 3; values left over that do not
        // form a whole triple are ignored.
        int count = idXY.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) idXY[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = idXY[3 * i + 1];
            coords[i].y = idXY[3 * i + 2];
        }
        // The down time and the event time are both down. After the pointers come zero meta and
        // button state, x and y precision of 1, and zero device id, edge flags, source and flags.
        return MotionEvent.obtain(down, down, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A pan of the crop frame shows up as the vertical translation in the 3×3 image matrix.
     */
    private static float translationY(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    /**
     * Drags from 90% to 10% of the width along the middle line in three events 50 ms apart, then
     * idles so the viewer shows the next photo.
     */
    private static void swipeLeft(View view) {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float from = view.getWidth() * 0.9f;
        float to = view.getWidth() * 0.1f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, to, y, 0));
        Screens.idle();
    }

    @Test public void thePlanLimitAndANonImageImportNothing() throws Exception {
        SecureStore store = new SecureStore(app);
        // Twenty bare records reach the plan's limit, so the tap opens no picker and shows only
        // the limit toast.
        for (int i = 0; i < 20; i++) store.add("photos", AccountApi.object("name", "p" + i));
        openMoments();
        Screens.tap(root, "Добавить фото");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("до 20 фото"));

        // After clearAll, a text file offered as a photo is refused with a message, and no record
        // is added.
        store.clearAll();
        openMoments();
        File text = new File(app.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "не картинка".getBytes("UTF-8"));
        answer(root, "Добавить фото", text);
        assertEquals("Формат изображения не поддерживается", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new SecureStore(app).list("photos").length());
    }

    @Test public void theCoverIsSavedShownOnTodayAndRemoved() throws Exception {
        Screens.savePaidSession(app);
        openMoments();
        answer(root, "Обложка", image(app, "cover.png", Color.GREEN));
        // Two fingers down, the first one lifted: the other one pans the frame by its own 5 px.
        CoverCropView crop = findView(Screens.dialog(), CoverCropView.class);
        long down = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 0, 10, 10));
        // Index 1 is shifted into the action bits for the second finger. ACTION_POINTER_UP without
        // index bits refers to index 0, the first finger.
        crop.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 10, 10, 1, 10, 150));
        crop.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP, 0, 10, 10, 1, 10, 150));
        float before = translationY(crop);
        crop.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 1, 10, 155));
        assertEquals(before + 5, translationY(crop), 0.01f);
        crop.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 1, 10, 155));
        Screens.tap(Screens.dialog(), "Сохранить");
        assertTrue(new PhotoVault(app).hasHomeCover());
        Screens.tap(root, AdaptiveLayout.from(activity).navLabels()[0]);
        ImageView cover = (ImageView) ((ViewGroup) Screens.find(root, "Сегодня").getParent()).getChildAt(0);
        // The cover on the Today screen must be nearly pure green: green above 240 and red below
        // 16.
        assertTrue(Color.green(pixel(cover)) > 240 && Color.red(pixel(cover)) < 16);

        Screens.tap(root, AdaptiveLayout.from(activity).navLabels()[4]);
        Screens.tap(root, "Моменты");
        // Removing the cover must delete the vault's cover and leave homeCoverEnabled false in the
        // profile.
        Screens.tap(root, "Убрать обложку");
        assertFalse(new PhotoVault(app).hasHomeCover());
        assertFalse(new SecureStore(app).profile().optBoolean("homeCoverEnabled"));
    }

    @Test public void theVaultRefusesReservedAndBadIdsAndClearsOnlyItsOwnFiles() throws Exception {
        PhotoVault vault = new PhotoVault(app);
        Uri uri = Uri.fromFile(image(app, "x.png", Color.BLACK));
        // The reserved cover id and an id containing ".." are both refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> vault.importPhoto(uri, PhotoVault.HOME_COVER_ID));
        assertThrows(IllegalArgumentException.class, () -> vault.importPhoto(uri, "../escape"));
        vault.importPhoto(uri, "photo-0001");
        File foreign = new File(app.getNoBackupFilesDir(), "moments/notes.txt");
        Files.write(foreign.toPath(), new byte[]{1});
        // clearAll reports 2 for one imported photo, while notes.txt, which the vault did not
        // write, stays in the same folder.
        assertEquals(2, vault.clearAll());
        assertTrue(foreign.exists());
        assertFalse(vault.hasOriginal("photo-0001"));
    }
}
