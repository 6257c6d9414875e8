/*
 * Shows a list whose rows are the labels of ENTRIES, resolved in order, and maps a tapped row's
 * position back to the string resource id at the same index. showMenu switches on that id. Each
 * menu entry creates its fragment and replaces whatever fills menu_content, and the two channel
 * entries share one fragment type, told apart by an argument. Any id without its own case, which
 * among ENTRIES is only menu_clear, sends a local broadcast instead and leaves the right pane as
 * it was.
 */
package com.garnovo.idso1070.controllers.menus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garnovo.idso1070.R;
import com.garnovo.idso1070.controllers.MainActivity;
import com.garnovo.idso1070.controllers.menus.channel.ChannelCouplingMenuFragment;
import com.garnovo.idso1070.controllers.menus.measure.MeasureHorizontalMenuFragment;
import com.garnovo.idso1070.controllers.menus.measure.MeasureSourceMenuFragment;
import com.garnovo.idso1070.controllers.menus.measure.MeasureVerticalMenuFragment;
import com.garnovo.idso1070.controllers.menus.trigger.TriggerSlopeMenuFragment;
import com.garnovo.idso1070.controllers.menus.trigger.TriggerSourceMenuFragment;
import com.garnovo.idso1070.controllers.menus.trigger.TriggerSweepMenuFragment;

/**
 * The settings menu: a list of the menus on the left, the chosen menu's fragment on the right. The
 * last entry stops measuring.
 */
public class MainMenuActivity extends AppCompatActivity {
    /**
     * The order here is the on-screen order, and the ids also serve as showMenu's switch keys, so
     * a new entry needs a matching case there or it falls into the broadcast branch.
     */
    private static final int[] ENTRIES = {
            R.string.menu_channel_ch1,
            R.string.menu_channel_ch2,
            R.string.menu_trigger_sweep,
            R.string.menu_trigger_slope,
            R.string.menu_trigger_source,
            R.string.menu_source,
            R.string.menu_vertical,
            R.string.menu_horizontal,
            R.string.menu_clear
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        String[] labels = new String[ENTRIES.length];
        for (int i = 0; i < ENTRIES.length; i++) {
            labels[i] = getString(ENTRIES[i]);
        }
        ListView list = findViewById(R.id.menu_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes ENTRIES directly because the adapter's labels were built in the
                // same order.
                showMenu(ENTRIES[position]);
            }
        });
    }

    private void showMenu(int entry) {
        Fragment fragment;
        switch (entry) {
            case R.string.menu_channel_ch1:
            // Both channels get the same fragment type; the only difference is the label text put
            // under CHANNEL_NAME, for example the resolved menu_channel_ch2 string for the second
            // row.
            case R.string.menu_channel_ch2:
                fragment = new ChannelCouplingMenuFragment();
                Bundle arguments = new Bundle();
                arguments.putString(MainActivity.CHANNEL_NAME, getString(entry));
                fragment.setArguments(arguments);
                break;
            case R.string.menu_trigger_sweep:
                fragment = new TriggerSweepMenuFragment();
                break;
            case R.string.menu_trigger_slope:
                fragment = new TriggerSlopeMenuFragment();
                break;
            case R.string.menu_trigger_source:
                fragment = new TriggerSourceMenuFragment();
                break;
            case R.string.menu_source:
                fragment = new MeasureSourceMenuFragment();
                break;
            case R.string.menu_vertical:
                fragment = new MeasureVerticalMenuFragment();
                break;
            case R.string.menu_horizontal:
                fragment = new MeasureHorizontalMenuFragment();
                break;
            default:
                // Sent through LocalBroadcastManager with the CLEAR action string, so only
                // receivers registered with this process's local manager for that action see it;
                // the return skips the fragment transaction.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("android.intent.action.CLEAR"));
                return;
        }
        // replace removes the fragment shown before, and with no back-stack entry the Back key
        // does not return to it.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_content, fragment).commit();
    }
}
