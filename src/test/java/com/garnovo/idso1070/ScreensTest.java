/*
 * Launches the app's screens under Robolectric with no device to connect to. launch sets the
 * shadow Wi-Fi state, then starts MainActivity from the launcher intent, so each test sees either
 * the search dialog or the not-connected toast. The other tests draw two kinds of marker into
 * bitmaps, step through every menu entry against a prepared model, and open the second
 * MainActivity under the views package.
 */
package com.garnovo.idso1070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garnovo.idso1070.controllers.MainActivity;
import com.garnovo.idso1070.controllers.menus.MainMenuActivity;
import com.garnovo.idso1070.controllers.menus.channel.ChannelCouplingMenuFragment;
import com.garnovo.idso1070.controllers.menus.measure.MeasureHorizontalMenuFragment;
import com.garnovo.idso1070.controllers.menus.measure.MeasureSourceMenuFragment;
import com.garnovo.idso1070.controllers.menus.measure.MeasureVerticalMenuFragment;
import com.garnovo.idso1070.controllers.menus.trigger.TriggerSlopeMenuFragment;
import com.garnovo.idso1070.controllers.menus.trigger.TriggerSourceMenuFragment;
import com.garnovo.idso1070.controllers.menus.trigger.TriggerSweepMenuFragment;
import com.garnovo.idso1070.models.AppContext;
import com.garnovo.idso1070.models.IDSO1070;
import com.garnovo.idso1070.models.InputCoupling;
import com.garnovo.idso1070.models.RealIDSO1070;
import com.garnovo.idso1070.views.MarkerView;
import com.garnovo.idso1070.views.TriggerLevel;
import com.garnovo.idso1070.views.ZeroLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The screens the launcher and the MENU button open, before any device is found. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** The last launch, to take the screen through the rest of its life. */
    static ActivityController<MainActivity> launched;

    /**
     * The Wi-Fi state must be set on the shadow connectivity manager before the activity is built,
     * because what the screen shows on start depends on it.
     */
    static MainActivity launch(boolean wifi) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package's launch intent has to resolve to MainActivity, so each test starts the
        // screen the launcher would.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume. The controller is kept in
        // launched for later stages of its life.
        launched = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return launched.get();
    }

    @Test
    public void launcherWithWifiShowsTheSearch() {
        MainActivity activity = launch(true);
        // With Wi-Fi the newest dialog is the progress dialog, whose message is the string
        // R.string.wifi_search_devie.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.wifi_search_devie), shadowOf(dialog).getMessage().toString());
        assertNotNull(activity.findViewById(R.id.ht_wave_view));
    }

    @Test
    public void launcherWithoutWifiSaysSo() {
        MainActivity activity = launch(false);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.wifi_not_connected)));
        // Without Wi-Fi only a toast is shown and no dialog at all.
        assertEquals(null, ShadowDialog.getLatestDialog());

        // with no device found, RUN, AUTO, the channel names and a released marker do nothing
        activity.findViewById(R.id.run_button).performClick();
        // The test asserts nothing after these calls: it passes as long as none of them throws
        // while no device is found.
        Bench.afterRun(activity, 1).performClick();
        activity.findViewById(R.id.tv_ch1_name).performClick();
        activity.findViewById(R.id.tv_ch2_name).performClick();
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (5, 5) with no ACTION_DOWN before it.
        activity.findViewById(R.id.marker_ch1).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void markersMadeInCodeOrWithoutANameDrawTheirName() {
        Context context = RuntimeEnvironment.getApplication();
        // A ZeroLine made in code gets its place only from these layout params: top margin 100, 30
        // by 20 pixels. getPosition then reports y as 110.
        MarkerView inCode = new ZeroLine(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(30, 20);
        params.topMargin = 100;
        inCode.setLayoutParams(params);
        // A TriggerLevel inflated from an attribute set that has a marker position but no name.
        MarkerView unnamed = new TriggerLevel(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.markerPosition, "1").build());
        for (MarkerView marker : new MarkerView[]{inCode, unnamed}) {
            // The marker is drawn white, so fully opaque pixels with a red value under 100 can
            // only come from the dark name text. At least one must appear in each bitmap.
            marker.setMarkerColor(Color.WHITE);
            marker.layout(0, 0, 30, 20);
            Bitmap picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
            marker.draw(new Canvas(picture));
            int dark = 0;
            for (int x = 0; x < 30; x++) {
                for (int y = 0; y < 20; y++) {
                    dark += Color.alpha(picture.getPixel(x, y)) == 255 && Color.red(picture.getPixel(x, y)) < 100 ? 1 : 0;
                }
            }
            assertTrue("the name's pixels: " + dark, dark > 0);
        }
        assertEquals(110, inCode.getPosition().y);
    }

    @Test
    public void menuShowsEachEntrysFragment() {
        // CH2 is set to GND in a model handed to AppContext before launch, so the coupling
        // fragments have a non-default value to check.
        IDSO1070 scope = new RealIDSO1070();
        scope.loadDefaultSettings();
        scope.getChannel2().setInputCoupling(InputCoupling.GND);
        AppContext.setScope(scope);
        MainActivity main = launch(false);
        // Index 2 of Bench.afterRun is MENU here as well. The click only records the intent, so
        // the menu is built from it.
        Bench.afterRun(main, 2).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), opened.getComponent().getClassName());

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, opened).setup().get();
        ListView entries = menu.findViewById(R.id.menu_list);
        // One fragment class for each of the eight menu entries, in list order. CH1 and CH2 share
        // ChannelCouplingMenuFragment.
        Class<?>[] expected = {ChannelCouplingMenuFragment.class, ChannelCouplingMenuFragment.class,
                TriggerSweepMenuFragment.class, TriggerSlopeMenuFragment.class, TriggerSourceMenuFragment.class,
                MeasureSourceMenuFragment.class, MeasureVerticalMenuFragment.class, MeasureHorizontalMenuFragment.class};
        for (int i = 0; i < expected.length; i++) {
            shadowOf(entries).performItemClick(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Fragment shown = menu.getSupportFragmentManager().findFragmentById(R.id.menu_content);
            assertEquals(expected[i], shown.getClass());
            // The two channel entries tell the shared fragment apart by the CHANNEL_NAME argument,
            // which holds each channel's menu string.
            if (i < 2) {
                assertEquals(menu.getString(i == 0 ? R.string.menu_channel_ch1 : R.string.menu_channel_ch2),
                        shown.getArguments().getString(MainActivity.CHANNEL_NAME));
                // the channel's own coupling is the row checked: CH1 AC, CH2 GND
                assertEquals(i == 0 ? 0 : 2, ((ListFragment) shown).getListView().getCheckedItemPosition());
            }
        }
    }

    @Test
    public void viewsMainActivityShowsTheMainLayout() {
        // A second MainActivity in the views package. It inflates the wave view too, and its first
        // readout starts hidden.
        com.garnovo.idso1070.views.MainActivity activity =
                Robolectric.buildActivity(com.garnovo.idso1070.views.MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.ht_wave_view));
        assertFalse(activity.findViewById(R.id.tv1).isShown());
    }
}
