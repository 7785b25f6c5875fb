package ru.dradarix.velasmina;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs VELASMINA in its host (Robolectric) as the launcher would, with the account
 * server stand-in on this machine, prints the texts on screen and writes a picture of the window to target/velasmina.png. Not named like a test, so
 * the normal run skips it; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
public class ShowApp {
    @Test public void show() throws Exception {
        Screens.install();
        Screens.startAccountServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idle();
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/velasmina.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("VELASMINA on screen:");
        for (String text : Screens.texts(root)) System.out.println("  " + text);
        System.out.println("Picture: target/velasmina.png");
    }
}
