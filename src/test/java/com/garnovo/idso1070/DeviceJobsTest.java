/*
 * Each test starts from Bench's launch, with the app connected to the shared ScopeDevice and at
 * least three frames drawn, and ends with Bench's disconnect. A test acts through clicks,
 * synthetic touches, broadcasts or the scope model. It then waits with runUntil for a device
 * command or a model or view state. Finally it asserts on received commands, looked up by their
 * first two bytes, on text colours, on marker margins or on the wave view's pixels.
 */
package com.garnovo.idso1070;

import static com.garnovo.idso1070.Bench.device;
import static com.garnovo.idso1070.Bench.frames;
import static com.garnovo.idso1070.Bench.runUntil;
import static com.garnovo.idso1070.Bench.scope;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnovo.idso1070.models.TCPConnector;
import com.garnovo.idso1070.models.TimeBase;
import com.garnovo.idso1070.models.Trigger;
import com.garnovo.idso1070.models.VoltageDiv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The live-scope jobs, each from the launcher with the scope stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends Bench {
    /**
     * Colours are ARGB: CH1 and the untriggered T text are yellow, CH2 is cyan, and grey marks a
     * disabled channel or a stopped RUN button.
     */
    private static final int YELLOW = 0xFFFFFF00;
    private static final int CYAN = 0xFF00FFFF;
    private static final int GREY = 0xFF888888;

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private View waveView() {
        return activity.findViewById(R.id.ht_wave_view);
    }

    @Test
    public void searchFindsAndConnects() {
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.tcp_connected)));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void initialisationReadsTheDeviceThenSendsTheSettings() {
        List<String> sent = new ArrayList<>();
        for (byte[] command : device.received()) {
            // Only the first three bytes are compared, printed as hex, so {0xEE, 0xAA, 0x04}
            // becomes "EE AA 04".
            String line = String.format("%02X %02X %02X", command[0], command[1], command[2]);
            // the sender may send the head of its queue again before the answer is read: a resend
            if (sent.isEmpty() || !sent.get(sent.size() - 1).equals(line)) {
                sent.add(line);
            }
        }
        assertEquals("57 04 00", sent.get(0));
        for (int page : new int[]{0, 4, 7, 8, 9, 10, 11, 12}) {
            // The page reads must follow the first EE AA 00 without gaps. Pages 0 and 4 sit at
            // offsets 0 and 1 (page / 4), and pages 7 to 12 sit at offsets 2 to 7 (page - 5).
            assertEquals(String.format("EE AA %02X", page), sent.get(sent.indexOf("EE AA 00") + (page < 7 ? page / 4 : page - 5)));
        }
        // The settings start with the command right after the first page 12 read, which must begin
        // 55 04, and an AA 04 00 must come at or after it.
        int settings = sent.indexOf("EE AA 0C") + 1;
        assertEquals("55 04", sent.get(settings).substring(0, 5));
        assertTrue(sent.subList(settings, sent.size()).contains("AA 04 00"));
        assertTrue(sent.contains("57 03 00"));
        // the calibration of page 0 is the one the device's zero levels are set through
        assertArrayEquals(new int[]{400, 3600}, scope().getChannel1().getPwmArray()[VoltageDiv.VDIV_1V.ordinal()]);
    }

    @Test
    public void liveWaveformIsDrawnAndTheIndicatorsFollowTheTrigger() {
        // Two fresh frames make sure the surface holds drawn traces before its pixels are read
        // back through the SurfaceShadow.
        Bench.nextFrames(2);
        Bitmap screen = ((SurfaceShadow) Shadow.extract(waveView())).getBitmap();
        int ch1 = 0, ch2 = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = 0; y < screen.getHeight(); y++) {
                int pixel = screen.getPixel(x, y);
                // the traces are anti-aliased: yellow has no blue, cyan no red, the grid is grey
                boolean red = Color.red(pixel) > 60, green = Color.green(pixel) > 60, blue = Color.blue(pixel) > 60;
                // A pixel counts for CH1 when red and green pass 60 and blue stays under 30, and
                // for CH2 when red stays under 30. Each total must exceed the bitmap width, so on
                // average more than one trace pixel per column.
                ch1 += red && green && Color.blue(pixel) < 30 ? 1 : 0;
                ch2 += Color.red(pixel) < 30 && green && blue ? 1 : 0;
            }
        }
        assertTrue("CH1 trace " + ch1, ch1 > screen.getWidth());
        assertTrue("CH2 trace " + ch2, ch2 > screen.getWidth());
        // While frames come triggered, RUN is white and the T button shows black text on a fully
        // opaque background.
        assertEquals(0xFFFFFFFF, text(R.id.run_button).getCurrentTextColor());
        assertEquals(0xFF000000, text(R.id.btn_t).getCurrentTextColor());
        assertEquals(255, text(R.id.btn_t).getBackground().getAlpha());

        // CH2 never reaches CH1's trigger level: the frames come untriggered
        scope().setTriggerChannel(Trigger.TriggerChannel.CH2);
        // The T text turning yellow marks untriggered frames; its background must then be fully
        // transparent.
        runUntil("untriggered frames", 20000, () -> text(R.id.btn_t).getCurrentTextColor() == YELLOW);
        assertEquals(0, text(R.id.btn_t).getBackground().getAlpha());
    }

    @Test
    public void deviceAnswersUpdateTheScreen() {
        assertEquals("2uS", text(R.id.tv_timebase).getText().toString());
        assertEquals("1V", text(R.id.tv_ch1_volts_div).getText().toString());
        assertEquals("1V", text(R.id.tv_ch2_volts_div).getText().toString());
        assertEquals(YELLOW, text(R.id.tv_ch1_name).getCurrentTextColor());
        assertEquals(CYAN, text(R.id.tv_ch2_name).getCurrentTextColor());
        int height = waveView().getHeight();
        // Each pair is a marker id and its level in device units: CH1 at 188, CH2 at 68, the
        // trigger level at 188.
        int[][] markers = {{R.id.marker_ch1, 188}, {R.id.marker_ch2, 68}, {R.id.marker_trigger_level, 188}};
        for (int[] marker : markers) {
            View view = activity.findViewById(marker[0]);
            // Device units run from 8 at the bottom to 248 at the top over 240 steps. With a 480
            // px view, 188 gives (248 - 188) / 240 * 480 = 120 px, and half the marker's height is
            // subtracted to centre it there.
            int expected = Math.round((248 - marker[1]) / 240f * height) - view.getHeight() / 2;
            assertEquals(expected, ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin);
        }
    }

    @Test
    public void runStopsAndResumesTheFrames() {
        View run = activity.findViewById(R.id.run_button);
        // The click must send 55 01. Then 300 ms let frames already under way land, after which
        // 500 ms must pass with no new frame and RUN must be grey.
        run.performClick();
        runUntil("the stop packet", 5000, () -> device.lastReceived(0x55, 0x01) != null);
        Bench.run(300);
        int stoppedAt = frames.get();
        Bench.run(500);
        assertEquals(stoppedAt, frames.get());
        assertEquals(GREY, text(R.id.run_button).getCurrentTextColor());

        // Clearing first means the 55 0B and 55 0D checked below can only come from the second
        // click.
        device.clearReceived();
        run.performClick();
        Bench.nextFrames(2);
        assertNotNull(device.lastReceived(0x55, 0x0B));
        assertNotNull(device.lastReceived(0x55, 0x0D));
        assertEquals(0xFFFFFFFF, text(R.id.run_button).getCurrentTextColor());
    }

    @Test
    public void autoFindsTheDivisionsAndTheTimeBase() {
        // Autoset may take many steps, so the wait allows 90 s and accepts 500uS or 1mS, ending
        // only when both channels are on and back at 188 and 68.
        afterRun(activity, 1).performClick();
        runUntil("autoset to end", 90000, () -> scope().getChannel2().getVerticalDiv() == VoltageDiv.VDIV_200mV
                && scope().getChannel1().isEnabled() && scope().getChannel2().isEnabled()
                && (scope().getTimeBase() == TimeBase.HDIV_500uS || scope().getTimeBase() == TimeBase.HDIV_1mS)
                && scope().getChannel1().getVerticalPosition() == 188 && scope().getChannel2().getVerticalPosition() == 68);
        // CH1's 4 V peak to peak is 120 samples at 1 V a division; 4 to 10 periods of 1 kHz
        assertEquals(VoltageDiv.VDIV_1V, scope().getChannel1().getVerticalDiv());
        assertEquals(188, scope().getChannel1().getVerticalPosition());
        assertEquals(68, scope().getChannel2().getVerticalPosition());
        Bench.nextFrames(2);
    }

    @Test
    public void channelTapsSwitchChannelsOffAndOn() {
        // A tap on the name toggles the channel; the third byte of the last 55 15 command is 0x09
        // after switching off and 0x00 after switching on.
        text(R.id.tv_ch1_name).performClick();
        runUntil("CH1 off", 10000, () -> !scope().getChannel1().isEnabled()
                && text(R.id.tv_ch1_volts_div).getCurrentTextColor() == GREY);
        assertEquals(0x09, device.lastReceived(0x55, 0x15)[2]);
        assertEquals(GREY, text(R.id.tv_ch1_name).getCurrentTextColor());
        assertEquals(GREY, text(R.id.tv_ch1_volts_div).getCurrentTextColor());
        Bench.nextFrames(2);

        text(R.id.tv_ch1_name).performClick();
        runUntil("CH1 on", 10000, () -> scope().getChannel1().isEnabled()
                && text(R.id.tv_ch1_name).getCurrentTextColor() == YELLOW);
        assertEquals(0x00, device.lastReceived(0x55, 0x15)[2]);
        assertEquals(YELLOW, text(R.id.tv_ch1_name).getCurrentTextColor());
    }

    @Test
    public void draggingAMarkerSendsTheLevels() {
        View marker = activity.findViewById(R.id.marker_ch1);
        int height = waveView().getHeight();
        // from is the marker's centre: its top margin plus half its height; the drag moves it 54
        // px down.
        float from = ((RelativeLayout.LayoutParams) marker.getLayoutParams()).topMargin + marker.getHeight() / 2f;
        float to = from + 54;
        long down = SystemClock.uptimeMillis();
        marker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, from, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 5, to, 0));
        // Clearing between the move and the release leaves only the commands sent in answer to
        // letting go.
        device.clearReceived();
        marker.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 5, to, 0));
        // The level inverts the marker mapping: with a 480 px view and to = 174, 8 + (480 - 174) /
        // 480 * 240 = 161.
        int level = Math.round(8 + (height - to) / height * 240);
        runUntil("the levels and the pull", 10000, () -> device.lastReceived(0xAA, 0x04) != null);
        runUntil("the new CH1 level", 10000, () -> Math.abs(scope().getChannel1().getVerticalPosition() - level) <= 1);
        assertNotNull(device.lastReceived(0x55, 0x0C));
        assertNotNull(device.lastReceived(0x55, 0x0D));
        byte[] ch1 = device.lastReceived(0x55, 0x0B);
        // The value has 12 bits: the third byte is the low part and the low nibble of the fourth
        // is the high part, so bytes 0x90, 0x01 give 0x190 = 400.
        int pwm = (ch1[2] & 0xFF) | (ch1[3] & 0x0F) << 8;
        // PWM 400 to 3600 maps linearly onto levels 8 to 248, matching the {400, 3600} pair
        // checked at initialisation; 2000 gives 8 + 1600 * 240 / 3200 = 128.
        assertEquals(level, 8 + (pwm - 400) * 240.0 / 3200, 1);
    }

    @Test
    public void pinchStepsTimeBaseAndVoltsAndATapSelectsAChannel() {
        View wave = waveView();
        // Fingers 400 px apart end 250 px apart, a horizontal pinch-in that must take the time
        // base from 2uS to 5uS. The vertical one below, 350 to 200 px, takes CH1 from 1V to 2V.
        pinch(wave, new float[]{200, 200, 600, 200}, new float[]{275, 200, 525, 200});
        runUntil("the next time base", 10000, () -> scope().getTimeBase() == TimeBase.HDIV_5uS
                && text(R.id.tv_timebase).getText().toString().equals("5uS"));
        assertEquals("5uS", text(R.id.tv_timebase).getText().toString());

        pinch(wave, new float[]{400, 40, 400, 390}, new float[]{400, 115, 400, 315});
        runUntil("the next CH1 division", 10000, () -> scope().getChannel1().getVerticalDiv() == VoltageDiv.VDIV_2V
                && text(R.id.tv_ch1_volts_div).getText().toString().equals("2V"));
        assertEquals("2V", text(R.id.tv_ch1_volts_div).getText().toString());
        Bench.nextFrames(2);

        // CH2 lies around its zero level 68, in the lower quarter of the screen
        float y = (248 - 68) / 240f * wave.getHeight();
        long down = SystemClock.uptimeMillis();
        wave.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 400, y, 0));
        wave.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 400, y, 0));
        assertTrue(scope().selectedChannel == scope().getChannel2());
    }

    @Test
    public void disconnectTellsAndStopsPolling() throws Exception {
        Bench.disconnect();
        runUntil("the disconnected toast", 5000, () -> ShadowToast.showedToast(activity.getString(R.string.tcp_disconnected)));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName().equals("HT BATTERY TIMER") && thread.isAlive());
        }
    }

    @Test
    public void destroyingTheScreenReleasesItsConnectionAndReceiver() {
        TCPConnector connector = (TCPConnector) scope().getConnector();
        // launched drives the activity through pause, stop and destroy. The test then expects the
        // connection to close and a synchronous MAX broadcast to leave limitQueue empty.
        ScreensTest.launched.pause().stop().destroy();
        runUntil("the connection to close", 10000, () -> !connector.isConnected && !connector.isReceiving);
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("android.intent.action.MAX"));
        assertEquals(0, activity.limitQueue.size());
    }

    /** Two fingers moving from one pair of points to another, in ten steps. */
    private static void pinch(View view, float[] from, float[] to) {
        // Each move interpolates both fingers linearly in float, so at step 5 a finger going from
        // x 200 to 275 is at 237.5.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 1, from));
        // Pointer index 1 shifted into the action's index bits marks the second finger going down;
        // the same encoding lifts it before the final ACTION_UP.
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, from));
        for (int step = 1; step <= 10; step++) {
            float[] at = new float[4];
            for (int i = 0; i < 4; i++) {
                at[i] = from[i] + (to[i] - from[i]) * step / 10;
            }
            view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 2, at));
        }
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, to));
        view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, 1, to));
    }

    /**
     * Builds a touchscreen event with count fingers, ids from 0 upward, positions taken as x, y
     * pairs from xy, and pressure and size 1; downTime is the gesture's start and eventTime is
     * now.
     */
    private static MotionEvent fingers(long down, int action, int count, float[] xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
