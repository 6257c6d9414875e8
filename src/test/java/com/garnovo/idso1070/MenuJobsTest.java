/*
 * Drives the main screen's MENU through Robolectric and checks that each choice reaches the scope
 * model, the commands the device records and the readouts on the main screen. Each test opens the
 * menu with open, picks a row with choose, then polls with runUntil until the model reports the
 * new setting, because the model changes only some time after the click. Only then does it read
 * device.lastReceived. The activity, the device and the frame counters come from Bench, which this
 * class extends, and the field menu holds only the menu last opened.
 */
package com.garnovo.idso1070;

import static com.garnovo.idso1070.Bench.device;
import static com.garnovo.idso1070.Bench.runUntil;
import static com.garnovo.idso1070.Bench.scope;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnovo.idso1070.controllers.MainActivity;
import com.garnovo.idso1070.controllers.menus.MainMenuActivity;
import com.garnovo.idso1070.models.IDSO1070;
import com.garnovo.idso1070.models.InputCoupling;
import com.garnovo.idso1070.models.RealIDSO1070;
import com.garnovo.idso1070.models.TimeBase;
import com.garnovo.idso1070.models.Trigger;
import com.garnovo.idso1070.views.HtWaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** What the menus set reaches the scope stand-in and comes back to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest extends Bench {
    /**
     * Positions in the menu list. ScreensTest checks that entries 0 to 7 show the two coupling,
     * sweep, slope, source and three measure fragments in this order. Opening entry 8 alone clears
     * the chosen readouts, as the measure test shows.
     */
    private static final int CH1 = 0, CH2 = 1, SWEEP = 2, SLOPE = 3, SOURCE = 4, MEASURE_SOURCE = 5,
            VERTICAL = 6, HORIZONTAL = 7, CLEAR = 8;
    /**
     * Replaced on every call to open, so it always holds the menu activity opened last.
     */
    private MainMenuActivity menu;

    /** MENU on the main screen, then the entry: the fragment it shows. */
    private ListFragment open(int entry) {
        // The view Bench.afterRun gives for index 2 is the MENU button. Its click only records the
        // intent, so the menu activity is built and set up from that intent by hand.
        afterRun(activity, 2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        menu = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
        ListView entries = menu.findViewById(R.id.menu_list);
        shadowOf(entries).performItemClick(entry);
        // Runs the work the item click posted, so the fragment lookup below sees the fragment for
        // this entry rather than the one shown before.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListFragment) menu.getSupportFragmentManager().findFragmentById(R.id.menu_content);
    }

    /**
     * Clicks one row of the fragment's list and runs the posted work, so the choice has been
     * handed on before the caller starts polling.
     */
    private static void choose(ListFragment fragment, int row) {
        shadowOf(fragment.getListView()).performItemClick(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void couplingReachesTheDeviceAndGroundIsFlat() {
        // In the coupling list, row 0 is AC, row 1 is DC and row 2 is GND, as the checked rows in
        // ScreensTest and the waits here show.
        choose(open(CH1), 1);
        runUntil("CH1 DC", 10000, () -> scope().getChannel1().getInputCoupling() == InputCoupling.DC);
        // Byte 2 of the last 0x55 0x03 command is 0xEF, the value the device's relay switch reads
        // as CH1 DC.
        assertEquals((byte) 0xEF, device.lastReceived(0x55, 0x03)[2]);
        // A freshly opened list checks DC, so the fragment takes its checked row from the model
        // and not from the last click.
        assertEquals(1, open(CH1).getListView().getCheckedItemPosition());

        choose(open(CH2), 2);
        runUntil("CH2 GND", 10000, () -> scope().getChannel2().getInputCoupling() == InputCoupling.GND);
        // Waits for fresh frames so no frame captured before GND counts. With GND every sample
        // then equals the channel's vertical position, its zero level.
        Bench.nextFrames(2);
        int zero = scope().getChannel2().getVerticalPosition();
        for (int i = 0; i < scope().getChannel2().getLength(); i++) {
            assertEquals(zero, scope().getChannel2().getSamples()[i]);
        }
        assertEquals(2, open(CH2).getListView().getCheckedItemPosition());
    }

    @Test
    public void sweepNormalKeepsPullingAndSingleCapturesOnce() {
        choose(open(SWEEP), 1);
        // Sweep row 1 is NORMAL and row 2 is SINGLE. Three frames are then awaited to show that
        // frames keep coming in NORMAL.
        runUntil("NORMAL", 10000, () -> scope().getTrigger().getTriggerMode() == Trigger.TriggerMode.NORMAL);
        Bench.nextFrames(3);

        choose(open(SWEEP), 2);
        // Both the static MainActivity.isSingle flag and the model must show SINGLE before RUN is
        // pressed.
        runUntil("SINGLE", 10000, () -> MainActivity.isSingle
                && scope().getTrigger().getTriggerMode() == Trigger.TriggerMode.SINGLE);
        Bench.run(500);
        View run = activity.findViewById(R.id.run_button);
        // Puts the screen in the not-held state first, so the click at the end is the one that
        // starts the single capture.
        if (HtWaveView.ishold) {
            run.performClick();
        }
        // The private soundPool is read by reflection. Clearing its record and the device's list
        // leaves only what this capture plays and sends.
        SoundPool chime = ReflectionHelpers.getField(activity, "soundPool");
        shadowOf(chime).clearPlayed();
        device.clearReceived();
        run.performClick();
        // The capture counts as ended once a 0x55 0x01 command arrives. A 0x55 command also stops
        // the device's frames, and the pull 0xAA 0x04 must have been sent before it.
        runUntil("the capture to end", 10000, () -> device.lastReceived(0x55, 0x01) != null);
        assertTrue(device.lastReceived(0xAA, 0x04) != null);
        assertFalse(HtWaveView.ishold);
        assertTrue(shadowOf(chime).wasResourcePlayed(R.raw.tishiyin));
        // Grey text on RUN, 0xFF888888, is what the test reads as the stopped state after the
        // single capture.
        runUntil("RUN to show stopped", 5000,
                () -> ((TextView) run).getCurrentTextColor() == 0xFF888888);
    }

    @Test
    public void stopBeforeASingleCaptureFindsAWaveLetsRunStartIt() {
        // CH2 never reaches CH1's trigger level: the frames come untriggered, and SINGLE waits
        scope().setTriggerChannel(Trigger.TriggerChannel.CH2);
        // Yellow text on btn_t, 0xFFFFFF00, is taken as the sign that frames arrive untriggered,
        // since CH2 never crosses the level.
        runUntil("untriggered frames", 20000,
                () -> ((TextView) activity.findViewById(R.id.btn_t)).getCurrentTextColor() == 0xFFFFFF00);
        choose(open(SWEEP), 2);
        runUntil("SINGLE", 10000, () -> MainActivity.isSingle
                && scope().getTrigger().getTriggerMode() == Trigger.TriggerMode.SINGLE);
        View run = activity.findViewById(R.id.run_button);
        // Whatever state RUN is in, this leaves it held. The next click releases it, which the
        // assertion after the pause checks.
        if (!HtWaveView.ishold) {
            run.performClick();
        }
        run.performClick();
        Bench.run(300);
        assertFalse(HtWaveView.ishold);
        device.clearReceived();
        // With the screen released, one press must send the pull 0xAA 0x04. The null check runs as
        // soon as the pull is seen, so it finds no 0x55 0x01 sent ahead of it.
        run.performClick();
        runUntil("the pull", 5000, () -> device.lastReceived(0xAA, 0x04) != null);
        assertNull(device.lastReceived(0x55, 0x01));
    }

    @Test
    public void triggerSlopeAndSourceReachTheDevice() {
        choose(open(SLOPE), 1);
        runUntil("the falling slope", 10000,
                () -> scope().getTrigger().getTriggerSlope() == Trigger.TriggerSlope.FALLING_EDGE);
        // In the device's reading of 0x55 0x05, bit 0x80 of byte 2 marks a rising slope, so a
        // falling slope leaves it clear.
        assertEquals(0, device.lastReceived(0x55, 0x05)[2] & 0x80);

        choose(open(SOURCE), 1);
        runUntil("the CH2 source", 10000,
                () -> scope().getTrigger().getTriggerChannel() == Trigger.TriggerChannel.CH2);
        // The low two bits of that byte select the source. Here 0 is CH2 and 1 is CH1, as the
        // device's triggerTime caller decodes them.
        assertEquals(0, device.lastReceived(0x55, 0x05)[2] & 0x03);
        assertEquals(1, open(SOURCE).getListView().getCheckedItemPosition());
    }

    @Test
    public void measurementsShowInTheReadoutsUntilStopped() throws InterruptedException {
        // The time base is changed through a copy of the current settings handed to setTimeBase.
        // At 500 us a division a frame covers whole periods of the 1 kHz signals the readouts are
        // checked against.
        IDSO1070 settings = new RealIDSO1070(scope());
        settings.setTimeBase(TimeBase.HDIV_500uS);
        scope().setTimeBase(settings);
        runUntil("500 us a division", 10000, () -> scope().getTimeBase() == TimeBase.HDIV_500uS);

        // Source row 1 is CH2 and row 0 is CH1. Vertical row 2 is Vpp, and horizontal rows 4 and 1
        // are +Duty and Freq, so the four readouts appear in the order they were chosen.
        choose(open(MEASURE_SOURCE), 1);
        choose(open(VERTICAL), 2);
        choose(open(HORIZONTAL), 4);
        choose(open(MEASURE_SOURCE), 0);
        choose(open(VERTICAL), 2);
        choose(open(HORIZONTAL), 1);
        Bench.nextFrames(3);
        Bench.run(200);
        String[] expected = {"CH2:Vpp = 1000mV", "CH2:+Duty = 50.0%", "CH1:Vpp = 4000mV", "CH1:Freq = 1.00kHz"};
        int[] ids = {R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6, R.id.tv7, R.id.tv8};
        for (int i = 0; i < expected.length; i++) {
            TextView readout = activity.findViewById(ids[i]);
            assertEquals(expected[i], readout.getText().toString());
            // The first two readouts belong to CH2 and show cyan, 0xFF00FFFF. The CH1 ones show
            // yellow.
            assertEquals(i < 2 ? 0xFF00FFFF : 0xFFFFFF00, readout.getCurrentTextColor());
            assertTrue(readout.isShown());
        }
        assertFalse(activity.findViewById(R.id.tv5).isShown());

        // five more: eight at the most, the oldest dropped
        for (int row = 0; row < 5; row++) {
            // Four chosen plus five makes nine, one over the eight readouts, so CH2:Vpp, the first
            // chosen, drops out and tv1 shows CH2:+Duty. Row 3, the fourth of the five, lands in
            // tv7 after +Duty, Vpp, Freq and rows 0 to 2.
            choose(open(VERTICAL), row);
        }
        Bench.nextFrames(2);
        Bench.run(200);
        assertEquals("CH2:+Duty = 50.0%", ((TextView) activity.findViewById(R.id.tv1)).getText().toString());
        assertEquals("CH1:Vtop = 2000mV", ((TextView) activity.findViewById(R.id.tv7)).getText().toString());

        // Only opening the entry is needed: no row is chosen, and afterwards none of the eight
        // readouts is shown.
        open(CLEAR);
        Bench.nextFrames(2);
        Bench.run(200);
        for (int id : ids) {
            assertFalse(activity.findViewById(id).isShown());
        }

        // chosen again while frames read with none chosen still wait for the main thread
        int seen = Bench.frames.get();
        // Waits up to ten seconds for two frames after the clear, so frames read with nothing
        // chosen are in flight before the choice comes back.
        long end = System.currentTimeMillis() + 10000;
        while (Bench.frames.get() < seen + 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        // sendBroadcastSync delivers the PEAKVALUE intent to its receivers on this thread before
        // returning. After fresh frames, tv1 shows CH1:Vpp again.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("android.intent.action.PEAKVALUE"));
        Bench.nextFrames(2);
        Bench.run(200);
        assertEquals("CH1:Vpp = 4000mV", ((TextView) activity.findViewById(R.id.tv1)).getText().toString());
    }
}
