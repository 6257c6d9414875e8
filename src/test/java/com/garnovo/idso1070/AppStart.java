/*
 * Runs as a Robolectric test. It creates a ScopeDevice, launches the app through
 * ScreensTest.launch(true), and then advances the main looper in short slices for a wall-clock
 * period before reporting. The report reads the state left behind: the newest dialog, the toast
 * count and last toast text, the text and colour of each named view that is visible, and a
 * full-window PNG. The device is closed as the last step.
 */
package com.garnovo.idso1070;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garnovo.idso1070.device.ScopeDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start in its host (the README's start command, not one of the tests): the scope
 * stand-in is switched on, WiFi is connected, the launcher activity named by the manifest is built
 * and resumed, the main looper runs for a bounded time, and what the screen shows is printed and drawn to
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Set from the command line as -Dstart.seconds=5; a missing or non-numeric value gives 20.
     */
    private static final int SECONDS = Integer.getInteger("start.seconds", 20);

    @Test
    public void start() throws Exception {
        ScopeDevice device = new ScopeDevice();
        Activity activity = ScreensTest.launch(true);
        Context app = activity.getApplicationContext();

        long end = System.currentTimeMillis() + SECONDS * 1000L;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock 100 ms and runs what is due, and the real 50 ms
            // sleep lets work on other threads progress before the next pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof ProgressDialog) {
            System.out.println("progress: " + (dialog.isShowing() ? "showing" : "dismissed")
                    + " \"" + shadowOf((ProgressDialog) dialog).getMessage() + "\"");
        }
        System.out.println("toasts shown: " + ShadowToast.shownToastCount()
                + ", the last \"" + ShadowToast.getTextOfLatestToast() + "\"");
        for (String name : new String[]{"tv_ch1_name", "tv_ch1_volts_div", "tv_ch2_name", "tv_ch2_volts_div",
                "tv_timebase", "btn_t", "run_button", "tv1", "tv2", "tv3", "tv4", "tv5", "tv6", "tv7", "tv8"}) {
            // Ids are looked up by name at run time, so a name the app lacks yields id 0 instead
            // of a compile error; only non-null, visible views are printed.
            TextView view = activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
            if (view != null && view.getVisibility() == View.VISIBLE) {
                // %08X prints the colour as ARGB, for example opaque yellow as #FFFFFF00.
                System.out.printf("%-16s \"%s\" colour #%08X%n", name, view.getText(), view.getCurrentTextColor());
            }
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
        device.close();
    }
}
