/*
 * Status bar that shows channel toggles, run state, trigger status, time base and battery level,
 * and forwards the user's input to a StatusBarPresenter. onCreateView binds every view first and
 * then builds the presenter. The presenter pushes state back through the StatusBarView setters;
 * most of these post their changes with E().runOnUiThread and return early while E() is null.
 * Channel, run, menu and auto button presses go through the single onClick switch. A time base
 * picked in the spinner reaches the presenter only once the fragment object is two seconds old,
 * and h0 stops the presenter before the superclass call.
 */
package com.garnovo.idso1070.views;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.scope.mvp.presenters.StatusBarPresenter;

import com.garnovo.idso1070.R;
import com.garnovo.idso1070.views.menus.MainMenuActivity;

public class StatusBarFragment extends Fragment implements StatusBarPresenter.StatusBarView, View.OnClickListener {
    private StatusBarPresenter presenter;
    private ToggleButton ch1ToggleButton;
    private ToggleButton ch2ToggleButton;
    private TextView triggerStatusView;
    private ToggleButton runToggleButton;
    private TextView timeBasePrefix;
    private TimeBaseSpinner timeBaseSpinner;
    private TextView batteryLevelView;
    private AlertDialog autoSetDialog;
    /**
     * Set when the fragment object is constructed, not when its view is created; the time base
     * listener measures its two-second guard from this moment.
     */
    long creationTime = System.currentTimeMillis();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_status_bar, container, false);
        // Views are bound before the presenter is built, so every view field is already assigned
        // when the presenter exists and can call the setters.
        bindViews(v);
        presenter = new StatusBarPresenter(this);
        return v;
    }

    @Override
    public void h0() {
        presenter.stop();

        super.h0();
    }

    private void bindViews(View v) {
        ch1ToggleButton = (ToggleButton) v.findViewById(R.id.ch1ToggleButton);
        ch2ToggleButton = (ToggleButton) v.findViewById(R.id.ch2ToggleButton);
        triggerStatusView = (TextView) v.findViewById(R.id.triggerStatusTextView);
        runToggleButton = (ToggleButton) v.findViewById(R.id.runButton);
        timeBasePrefix = (TextView) v.findViewById(R.id.timebasePrefix);
        // Tapping the prefix label opens the spinner's list, just as a click on the spinner itself
        // would.
        timeBasePrefix.setOnClickListener(timeBasePrefixListener);
        batteryLevelView = (TextView) v.findViewById(R.id.batteryLevelTextView);
        // Stays hidden until setBatteryLevel first supplies text.
        batteryLevelView.setVisibility(View.GONE);
        Button menuBtn = (Button) v.findViewById(R.id.menuButton);
        Button autoSetBtn = (Button) v.findViewById(R.id.autoButton);

        timeBaseSpinner = (TimeBaseSpinner) v.findViewById(R.id.statusBarTimeBase);
        timeBaseSpinner.setOnItemSelectedListener(timeBaseSelectedListener);

        // This is the initial adapter; TimeBaseSpinner installs a new adapter over the same string
        // array each time its list is opened.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(K(),
                R.array.timebase_string_array, R.layout.timebase_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeBaseSpinner.setAdapter(adapter);

        ch1ToggleButton.setOnClickListener(this);
        ch2ToggleButton.setOnClickListener(this);
        runToggleButton.setOnClickListener(this);
        menuBtn.setOnClickListener(this);
        autoSetBtn.setOnClickListener(this);
    }

    private View.OnClickListener timeBasePrefixListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            timeBaseSpinner.performClick();
        }
    };

    private AdapterView.OnItemSelectedListener timeBaseSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            long currentTime = System.currentTimeMillis();
            // Selections within 2000 ms of creationTime are dropped. For example, a selection at
            // creationTime + 1500 is ignored, while one at creationTime + 2500 calls
            // presenter.setTimeBase with position i.
            if (currentTime - creationTime < 2000) {
                return;
            }
            presenter.setTimeBase(i);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    @Override
    public void showAutoSetDialog() {
        // Not cancelable, so the dialog stays up until hideAutoSetDialog; the reference is kept so
        // that method can dismiss it.
        autoSetDialog = new AlertDialog.Builder(K()).setMessage(U().getString(R.string.autoset_wait)).create();
        autoSetDialog.setCancelable(false);

        autoSetDialog.show();
    }

    @Override
    public void hideAutoSetDialog() {
        // The null check and the reset make a repeated call, or a call without an earlier show, do
        // nothing.
        if (autoSetDialog != null) {
            autoSetDialog.dismiss();
            autoSetDialog = null;
        }
    }

    @Override
    public void setChannelChecked(final int channel, final boolean visible) {
        if (E() == null) {
            return;
        }

        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToggleButton toggleButton;
                // Only channels 0 and 1 have toggles; any other value is ignored.
                switch (channel) {
                    case 0:
                        toggleButton = ch1ToggleButton;
                        break;
                    case 1:
                        toggleButton = ch2ToggleButton;
                        break;
                    default:
                        return;
                }
                toggleButton.setChecked(visible);
            }
        });
    }

    @Override
    public void setRunState(final boolean active) {
        if (E() == null) {
            return;
        }

        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runToggleButton.setChecked(active);
            }
        });
    }

    @Override
    public void setTriggerStatus(final boolean dataValid, final int triggeredChannel) {
        if (E() == null) {
            return;
        }

        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With valid data and a channel other than 0 or 1, the view's colors stay as they
                // were; invalid data switches to the invalid text and background colors.
                if (dataValid) {
                    switch (triggeredChannel) {
                        case 0:
                            triggerStatusView.setTextColor(U().getColor(R.color.status_bar_valid_color));
                            triggerStatusView.setBackground(U().getDrawable(R.drawable.triggered_bk_on_ch1));
                            break;
                        case 1:
                            triggerStatusView.setTextColor(U().getColor(R.color.status_bar_valid_color));
                            triggerStatusView.setBackground(U().getDrawable(R.drawable.triggered_bk_on_ch2));
                            break;
                        default:
                            break;
                    }
                } else {
                    triggerStatusView.setTextColor(U().getColor(R.color.status_bar_invalid_color));
                    triggerStatusView.setBackgroundColor(U().getColor(R.color.status_bar_invalid_bk_color));
                }
            }
        });
    }

    @Override
    public void showDemoModeTip() {
        String text = U().getString(R.string.is_demo_mode);

        Toast.makeText(K(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showNoDeviceFound() {
        String text = U().getString(R.string.no_device_found);
        Toast.makeText(K(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setChannelLabel(final int channel, final String prefix) {
        if (E() == null) {
            return;
        }

        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToggleButton toggleButton;
                switch (channel) {
                    case 0:
                        // The on and off texts are both set to the prefix, so the label reads the
                        // same in either state.
                        ch1ToggleButton.setTextOn(prefix);
                        ch1ToggleButton.setTextOff(prefix);
                        toggleButton = ch1ToggleButton;
                        break;
                    case 1:
                        ch2ToggleButton.setTextOn(prefix);
                        ch2ToggleButton.setTextOff(prefix);
                        toggleButton = ch2ToggleButton;
                        break;
                    default:
                        return;
                }

                // Re-applying the current checked state makes the ToggleButton show the new label
                // text without changing its state.
                toggleButton.setChecked(toggleButton.isChecked());
            }
        });
    }

    @Override
    public void setTimeBasePrefix(String prefix) {
        if (E() == null) {
            return;
        }
        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void setTimeBaseSelection(final int index) {

        if (E() == null) {
            return;
        }

        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Returns early when the spinner already shows the requested index, so the same
                // selection is not set again.
                if (timeBaseSpinner.getSelectedItemPosition() == index) {
                    return;
                }

                timeBaseSpinner.setSelection(index);
            }
        });
    }

    private void showBatteryLevel() {
        if (batteryLevelView.getVisibility() == View.GONE) {
            batteryLevelView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setBatteryLevel(final String text) {
        if (E() == null) {
            return;
        }

        // Without a bound battery view there is nothing to update, so nothing is posted.
        if (batteryLevelView == null) {
            return;
        }

        E().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBatteryLevel();
                batteryLevelView.setText(text);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The toggle and run buttons pass their checked state as it stands after the click has
        // toggled it.
        switch (v.getId()) {
            case R.id.ch1ToggleButton:
                presenter.setChannelEnabled(0, ch1ToggleButton.isChecked());
                break;
            case R.id.ch2ToggleButton:
                presenter.setChannelEnabled(1, ch2ToggleButton.isChecked());
                break;
            case R.id.runButton:
                presenter.setRunning(runToggleButton.isChecked());
                break;
            case R.id.menuButton:
                // The menu button opens MainMenuActivity, using E() as the intent's context.
                Intent intent = new Intent(E(), MainMenuActivity.class);
                startActivity(intent);
                break;
            case R.id.autoButton:
                presenter.autoSet();
                break;
            default:
                break;
        }
    }
}
