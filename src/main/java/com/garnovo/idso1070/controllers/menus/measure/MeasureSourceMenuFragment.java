/*
 * Offers CH1 and CH2 as the measurement source. On creation it checks the row at the ordinal of
 * the scope trigger's current channel. On a tap it broadcasts a local SOURCECH1 or SOURCECH2
 * action instead of changing the model itself.
 */
package com.garnovo.idso1070.controllers.menus.measure;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garnovo.idso1070.R;
import com.garnovo.idso1070.models.AppContext;

public class MeasureSourceMenuFragment extends ListFragment {
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final String[] values = {
                getResources().getString(R.string.menu_source_ch1),
                getResources().getString(R.string.menu_source_ch2),
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_single_choice,
                values
        );

        setListAdapter(adapter);
        getListView().setItemsCanFocus(true);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The pre-check uses the trigger channel's ordinal as the row index, so it depends on that
        // enum listing channel 1 before channel 2: ordinal 0 checks CH1 and ordinal 1 checks CH2.
        getListView().setItemChecked(AppContext.getScope().getTrigger().getTriggerChannel().ordinal(), true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String itemValue = (String) getListView().getItemAtPosition(position);
        // Matching is by label text, so these must stay the same string resources used to fill the
        // list.
        if(itemValue.equals(getResources().getString(R.string.menu_source_ch1))) {
            Intent intent = new Intent("android.intent.action.SOURCECH1");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if(itemValue.equals(getResources().getString(R.string.menu_source_ch2))) {
            Intent intent = new Intent("android.intent.action.SOURCECH2");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }
}
