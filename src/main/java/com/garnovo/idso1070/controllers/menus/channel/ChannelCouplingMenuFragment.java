/*
 * Shows an AC/DC/GND single-choice list for one channel and writes the picked coupling into the
 * shared scope model from AppContext. The channel comes from the fragment arguments and is matched
 * against the CH1 and CH2 label strings. The initial check mark comes from that channel's current
 * coupling, and each tap maps the item text back to an InputCoupling value.
 */
package com.garnovo.idso1070.controllers.menus.channel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garnovo.idso1070.R;
import com.garnovo.idso1070.controllers.MainActivity;
import com.garnovo.idso1070.models.AppContext;
import com.garnovo.idso1070.models.Channel;
import com.garnovo.idso1070.models.InputCoupling;

public class ChannelCouplingMenuFragment extends ListFragment {
    private static final String TAG = "CouplingMenu";

    /**
     * Channel label read from the arguments under MainActivity.CHANNEL_NAME. It stays null when no
     * arguments were supplied, and the equals calls on it in both methods then throw a
     * NullPointerException.
     */
    private String channelName;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        if(arguments != null) {
            this.channelName = arguments.getString(MainActivity.CHANNEL_NAME);
        }

        // The row order is relied on to match InputCoupling's ordinal order, because the initial
        // check uses ordinal() as the row index: a coupling with ordinal 1 checks the second row.
        final String[] values = {
                getResources().getString(R.string.menu_channel_coupling_ac),
                getResources().getString(R.string.menu_channel_coupling_dc),
                getResources().getString(R.string.menu_channel_coupling_gnd),
        };


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_single_choice,
                values
        );

        setListAdapter(adapter);

        getListView().setItemsCanFocus(true);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Any label other than the CH1 string falls through to channel 2 here, whereas
        // onListItemClick ignores labels that match neither CH1 nor CH2.
        Channel oChannel;
        if (channelName.equals(getResources().getString(R.string.menu_channel_ch1))) {
            oChannel = AppContext.getScope().getChannel1();
        } else {
            oChannel = AppContext.getScope().getChannel2();
        }
        getListView().setItemChecked(oChannel.getInputCoupling().ordinal(), true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Items are matched by their displayed text rather than by position, so the strings
        // compared here must be the same resources used to build the list.
        String itemValue = (String) getListView().getItemAtPosition(position);
        if(itemValue.equals(getResources().getString(R.string.menu_channel_coupling_ac))) {
            Log.d(TAG, "AC 菜单被点击");
            if (channelName.equals(getResources().getString(R.string.menu_channel_ch1))) {
                AppContext.getScope().setCh1Coupling(InputCoupling.AC);
            } else {
                if (channelName.equals(getResources().getString(R.string.menu_channel_ch2))) {
                    AppContext.getScope().setCh2Coupling(InputCoupling.AC);
                }
            }
        } else if (itemValue.equals(getResources().getString(R.string.menu_channel_coupling_dc))) {
            Log.d(TAG, "DC 菜单被点击");
            if (channelName.equals(getResources().getString(R.string.menu_channel_ch1))) {
                AppContext.getScope().setCh1Coupling(InputCoupling.DC);
            } else {
                if (channelName.equals(getResources().getString(R.string.menu_channel_ch2))) {
                    AppContext.getScope().setCh2Coupling(InputCoupling.DC);
                }
            }
        } else if (itemValue.equals(getResources().getString(R.string.menu_channel_coupling_gnd))) {
            Log.d(TAG, "GND 菜单被点击");
            if (channelName.equals(getResources().getString(R.string.menu_channel_ch1))) {
                AppContext.getScope().setCh1Coupling(InputCoupling.GND);
            } else {
                if (channelName.equals(getResources().getString(R.string.menu_channel_ch2))) {
                    AppContext.getScope().setCh2Coupling(InputCoupling.GND);
                }
            }
        }
    }
}
