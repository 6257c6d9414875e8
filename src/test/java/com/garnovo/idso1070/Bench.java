package com.garnovo.idso1070;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garnovo.idso1070.controllers.MainActivity;
import com.garnovo.idso1070.device.ScopeDevice;
import com.garnovo.idso1070.models.AppContext;
import com.garnovo.idso1070.models.IDSO1070;
import com.garnovo.idso1070.models.RealIDSO1070;
import com.garnovo.idso1070.models.TCPConnector;
import com.garnovo.idso1070.views.HtWaveView;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The app started from its launcher and connected to the scope stand-in before each of the jobs'
 * tests, and disconnected after it.
 */
abstract class Bench {
    static ScopeDevice device;
    static final AtomicInteger frames = new AtomicInteger();
    MainActivity activity;

    @Before
    public void launch() throws IOException {
        activity = connect();
    }

    @After
    public void close() throws IOException {
        disconnect();
    }

    /** The button that stands offset places after RUN in the status bar: 1 AUTO, 2 MENU. */
    static View afterRun(Activity activity, int offset) {
        View run = activity.findViewById(R.id.run_button);
        ViewGroup bar = (ViewGroup) run.getParent();
        return bar.getChildAt(bar.indexOfChild(run) + offset);
    }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    static void runUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (the device has had " + device.received().size()
                        + " commands and sent " + device.framesSent() + " frames)");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while. */
    static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        runUntil("time to pass", millis + 1000, () -> System.currentTimeMillis() > end);
    }

    /** Launches the app as a new process would and waits for the first frames it draws. */
    static MainActivity connect() throws IOException {
        if (device == null) {
            device = new ScopeDevice();
        }
        device.clearReceived();
        HtWaveView.ishold = true;
        RealIDSO1070.isHold = true;
        RealIDSO1070.waveisfound = false;
        MainActivity.isSingle = false;
        MainActivity.isSourceCh1 = true;
        AppContext.setScope(null);
        frames.set(0);
        MainActivity activity = ScreensTest.launch(true);
        runUntil("the device to be found", 30000, () -> AppContext.getScope() != null);
        scope().addNewWaveFrameListener(frames::incrementAndGet);
        runUntil("the first frames", 30000, () -> frames.get() >= 3);
        return activity;
    }

    static IDSO1070 scope() {
        return AppContext.getScope();
    }

    /** Closes the device's end and waits until the app has closed its own. */
    static void disconnect() throws IOException {
        if (scope() == null) {
            return;
        }
        TCPConnector connector = (TCPConnector) scope().getConnector();
        device.dropConnection();
        runUntil("the app to close the connection", 10000, () -> !connector.isConnected && !connector.isReceiving);
    }

    /** Waits for frames made after everything sent so far was answered. */
    static void nextFrames(int count) {
        int seen = frames.get();
        runUntil(count + " new frames", 20000, () -> frames.get() >= seen + count);
    }
}
