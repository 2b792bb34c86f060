/*
 * Renders the launcher and then the first audio screen at a fixed 480×800, printing every visible
 * text and writing a PNG of each under target. The audio screen is opened through an anonymous
 * ScreenHarness, so its services are created, bound and run as in the screen tests. Native
 * graphics mode makes drawing produce real pixels instead of a blank bitmap.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app's launcher, prints the texts it shows and saves a screenshot (README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static void printTexts(View view) {
        // Hidden views and all their children are skipped, so only text actually on screen is
        // printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void show(android.app.Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Laying out at the bitmap's own size keeps the drawn screen and the PNG the same 480×800.
        root.layout(0, 0, 480, 800);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    @Test
    public void start() throws Exception {
        show(Robolectric.buildActivity(MainActivity.class).setup().get(), "target/launcher.png");
        // The first audio screen, opened from the launcher, plays its first track.
        ScreenHarness host = new ScreenHarness() { };
        // JUnit does not run @Before on a harness created by hand, so the services are started
        // directly here.
        host.startAudioService();
        show(host.open(R.id.audio_263650, Audio263650.class), "target/audio263650.png");
    }
}
