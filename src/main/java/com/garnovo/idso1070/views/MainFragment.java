/*
 * Scope screen that connects a MainPresenter to an HtScopeView and three draggable HtMarkerView
 * markers: channel 1 level, channel 2 level and trigger level. The presenter calls back through
 * the MainView methods. Most of these post their UI work with E().runOnUiThread and return without
 * doing anything when E() is null. Input flows the other way: a tap on a marker opens a
 * ChannelPopup or TriggerPopup, and marker drags, scope gestures and popup choices are forwarded
 * to the presenter. onViewCreated binds the views before presenter.start(), and the layout
 * listener rescales the markers and notifies the presenter whenever the scope view's layout
 * changes.
 */
package com.garnovo.idso1070.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import app.scope.mvp.presenters.MainPresenter;

import com.garnovo.idso1070.R;
import com.garnovo.idso1070sdk.CouplingMode;
import com.garnovo.idso1070sdk.HtMarkerView;
import com.garnovo.idso1070sdk.HtScopeView;
import com.garnovo.idso1070sdk.ProbeSettings;
import com.garnovo.idso1070sdk.Trigger;

public class MainFragment extends Fragment implements MainPresenter.MainView {
    /**
     * Built with this fragment as its view, so it exists before any lifecycle callback; it is
     * started in onViewCreated, resumed in n0 and stopped in h0.
     */
    private MainPresenter presenter = new MainPresenter(this);
    private HtScopeView scopeView;
    private HtMarkerView ch1Marker, ch2Marker, triggerMarker;
    /**
     * Created in onViewCreated; the show methods return early while it is still null.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept so that a tap on a channel marker cannot open a second level popup while one is still
     * showing.
     */
    private ChannelPopup levelPopup;
    /**
     * Assigned only by showTriggerPopup, so isTriggerPopupShowing reports false until the trigger
     * marker has been tapped once.
     */
    private TriggerPopup triggerPopup;
    /**
     * Captured in onAttach and passed to both popups as their context.
     */
    private Context context;

    /**
     * The isShowing check lets hideLoading and hideProgress be called at any time, including when
     * nothing was shown.
     */
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void showDemoModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(K()).setTitle(R.string.enter_demo_mode_dialog_title).setMessage(R.string.enter_demo_mode_dialog_message).setPositiveButton(R.string.enter_demo_mode_dialog_ok, null);
        builder.create().show();
    }

    @Override
    public void n0() {
        // The superclass call runs first, then the presenter resumes.
        super.n0();
        presenter.resume();
    }

    @Override
    public void showSearchDeviceProgress() {
        // Returns without showing anything if called before onViewCreated has created the dialog.
        if (progressDialog == null) return;

        progressDialog.setMessage(f(R.string.wifi_search_device_tip));
        // Not cancelable, so the user cannot dismiss the tip; only hideProgressDialog closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void showInitDeviceProgress() {
        if (progressDialog == null) return;

        progressDialog.setMessage(f(R.string.init_device_tip));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void hideLoading() {
        hideProgressDialog();
    }

    @Override
    public void hideProgress() {
        hideProgressDialog();
    }

    @Override
    public void showSmallestTimeBaseTip() {
        Toast.makeText(K(), f(R.string.smallest_timebase), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLargestTimeBaseTip() {
        Toast.makeText(K(), f(R.string.largest_timebase), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showSmallestVoltsDivTip() {
        Toast.makeText(K(), f(R.string.smallest_volts_div), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLargestVoltsDivTip() {
        Toast.makeText(K(), f(R.string.largest_volts_div), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void keepScreenOn() {
        if (E() == null) {
            return;
        }
        // The flag is added to the window and nothing in this class clears it.
        E().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public int[] getChannelColors() {
        // Index 0 holds the channel 1 color and index 1 the channel 2 color, matching the channel
        // numbers used by the other callbacks.
        int[] colors = new int[2];
        colors[0] = U().getColor(R.color.colorCh1);
        colors[1] = U().getColor(R.color.colorCh2);
        return colors;
    }

    @Override
    public boolean isTriggerPopupShowing() {
        if (triggerPopup == null) {
            return false;
        }
        return triggerPopup.isShowing();
    }

    @Override
    public void refreshTriggerPopup() {
        if (E() == null) {
            return;
        }
        // The popup is touched only on the UI thread; triggerPopup must already have been created
        // by showTriggerPopup before this runs.
        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                triggerPopup.refresh();
            }
        });
    }

    @Override
    public void showDisconnectDialog() {
        if (E() == null) {
            return;
        }
        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(K())
                        .setMessage(R.string.disconnect_device_dialog_message)
                        .setPositiveButton(R.string.enter_demo_mode_dialog_ok, null);
                builder.create().show();
            }
        });
    }

    @Override
    public void refreshWaveform() {
        // refreshChannels runs on the calling thread and only the redraw is posted, so when E() is
        // null the channels are still refreshed but no invalidate is requested.
        scopeView.refreshChannels();

        if (E() == null) {
            return;
        }
        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scopeView.invalidate();
            }
        });
    }

    @Override
    public void setChannelLevel(final int channel, final int position) {
        if (E() == null) {
            return;
        }

        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HtMarkerView marker;
                // Only channels 0 and 1 have level markers; any other value returns without moving
                // anything.
                switch (channel) {
                    case 0:
                        marker = ch1Marker;
                        break;
                    case 1:
                        marker = ch2Marker;
                        break;
                    default:
                        return;
                }

                marker.setPosition(position);
            }
        });
    }

    @Override
    public void setChannelVisible(final int channel, final boolean visible) {
        if (E() == null) {
            return;
        }

        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE rather than GONE, so the hidden marker keeps its space in the layout.
                int flag = (visible) ? View.VISIBLE : View.INVISIBLE;

                HtMarkerView marker;
                // Unlike setChannelLevel, any channel other than 0 selects the channel 2 marker;
                // for example, channel 5 changes the visibility of ch2Marker.
                if (channel == 0) {
                    marker = ch1Marker;
                } else {
                    marker = ch2Marker;
                }

                marker.setVisibility(flag);
            }
        });
    }

    @Override
    public void setTriggerLevel(final int position) {
        if (E() == null) {
            return;
        }

        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                triggerMarker.setPosition(position);
            }
        });
    }

    @Override
    public void setChannelCoupling(final int channel, final CouplingMode coupling) {
        if (E() == null) {
            return;
        }

        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HtMarkerView marker;
                // Uses the same mapping as setChannelVisible: 0 is channel 1 and every other value
                // is channel 2.
                if (channel == 0) {
                    marker = ch1Marker;
                } else {
                    marker = ch2Marker;
                }

                marker.setInputCoupling(coupling);
            }
        });
    }

    @Override
    public void setTriggerColor(final int color) {
        if (E() == null) {
            return;
        }
        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                triggerMarker.setMarkerColor(color);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        return v;
    }

    @Override
    public void h0() {
        // The presenter is stopped before the superclass call.
        presenter.stop();
        super.h0();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        scopeView = (HtScopeView) view.findViewById(R.id.scope_view);

        ch1Marker = (HtMarkerView) view.findViewById(R.id.ch1LevelMarker);
        ch2Marker = (HtMarkerView) view.findViewById(R.id.ch2LevelMarker);

        triggerMarker = (HtMarkerView) view.findViewById(R.id.triggerLevelMarker);

        // Registered before presenter.start(), so the first layout pass of the scope view already
        // rescales the markers and notifies the presenter.
        scopeView.addOnLayoutChangeListener(layoutChangeListener);

        // Initialize progress dialog
        progressDialog = new ProgressDialog(E());

        // Start presenter
        presenter.start();

        // Marker and scope listeners are attached after presenter.start(), so user gestures reach
        // the presenter only once it has been started.
        ch1Marker.setListener(markerListener);
        ch2Marker.setListener(markerListener);
        triggerMarker.setListener(markerListener);

        scopeView.setListener(scopeListener);
    }

    /*
     * 函数说明：界面尺寸发生变化
     */
    View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Runs on every layout change of the scope view, including the first one; the markers
            // are rescaled to the new bounds before the presenter is told.
            updateMarkers();
            presenter.onLayoutChanged();
        }
    };

    /*
     * Maps the markers onto the scope view's vertical extent
     */
    private void updateMarkers() {
        // Top and bottom come from the scope view's position in its parent. All three markers get
        // the same pixel range and the same value range, 248 to 8, so a given position value from
        // the presenter maps to the same height on each marker.
        float top = scopeView.getTop();
        float bottom = scopeView.getBottom();
        ch1Marker.setPixelRange(top, bottom);
        ch1Marker.setValueRange(248, 8);
        ch2Marker.setPixelRange(top, bottom);
        ch2Marker.setValueRange(248, 8);
        triggerMarker.setPixelRange(top, bottom);
        triggerMarker.setValueRange(248, 8);
    }

    private HtMarkerView.MarkerListener markerListener = new HtMarkerView.MarkerListener() {
        @Override
        public void onMarkerTap(View marker) {
            System.out.println("单击");
            // Dispatches by resource id: the two channel markers open the level popup for channel
            // 0 or 1, the trigger marker opens the trigger popup, and any other id is ignored.
            switch (marker.getId()) {
                case R.id.ch1LevelMarker:
                    showLevelPopup(0, marker);
                    break;
                case R.id.ch2LevelMarker:
                    showLevelPopup(1, marker);
                    break;
                case R.id.triggerLevelMarker:
                    showTriggerPopup(marker);
                    break;
            }
        }

        @Override
        public void onMarkerDoubleTap(View marker) {
            System.out.println("双击");
        }

        @Override
        public void onMarkerMoved(View view, int position) {
            // Compares against the bound markers' ids to route the dragged position to the
            // matching presenter method.
            if (view.getId() == ch1Marker.getId()) {
                presenter.onCh1LevelMoved(position);
            } else if (view.getId() == ch2Marker.getId()) {
                presenter.onCh2LevelMoved(position);
            } else if (view.getId() == triggerMarker.getId()) {
                presenter.onTriggerLevelMoved(position);
            }
        }
    };

    private void showLevelPopup(int index, View marker) {
        // While a level popup is showing, a tap on either channel marker does nothing until it
        // closes.
        if (levelPopup != null && levelPopup.isShowing()) {
            return;
        }
        // The popup is seeded with the presenter's current probe and coupling for this channel;
        // any change comes back through channelListener.
        levelPopup = new ChannelPopup(marker, context, index, presenter.getProbe(index), presenter.getCoupling(index));
        levelPopup.show();
        // The listener is attached after show, so the popup reports to the presenter only from
        // this point on.
        levelPopup.setListener(channelListener);
    }


    private void showTriggerPopup(View marker) {
        // There is no showing check here, so each tap replaces triggerPopup with a new popup
        // seeded from the presenter's current trigger settings.
        triggerPopup = new TriggerPopup(marker, context, presenter.getTriggerControlSetting(), presenter.getTriggerSource(), presenter.getTriggerIndex());
        triggerPopup.show();
        triggerPopup.setListener(triggerListener);
    }

    private HtScopeView.ScopeListener scopeListener = new HtScopeView.ScopeListener() {
        @Override
        public void onChannelTapped(int channel) {
            presenter.selectChannel(channel);
        }

        @Override
        public void onHorizontalDrag(boolean dragging) {
            presenter.setHorizontalDragging(dragging);
        }

        @Override
        public void onVerticalDrag(boolean dragging) {
            presenter.setVerticalDragging(dragging);
        }
    };

    private TriggerPopup.TriggerListener triggerListener = new TriggerPopup.TriggerListener() {
        @Override
        public void onControlSettingChanged(Trigger.ControlSetting controlSetting) {
            // Each choice goes straight to the presenter, and the next popup reads its settings
            // from the presenter.
            presenter.setTriggerControlSetting(controlSetting);
        }

        @Override
        public void onSourceChanged(Trigger.Source source) {
            presenter.setTriggerSource(source);
        }

        @Override
        public void onIndexChanged(int index) {
            presenter.setTriggerIndex(index);
        }
    };

    private ChannelPopup.ChannelListener channelListener = new ChannelPopup.ChannelListener() {
        @Override
        public void onProbeChanged(int index, ProbeSettings settings) {
            // index is the channel the popup was created for, 0 or 1.
            presenter.setProbe(index, settings);
        }

        @Override
        public void onCouplingChanged(int index, CouplingMode coupling) {
            presenter.setCoupling(index, coupling);
        }
    };
}
