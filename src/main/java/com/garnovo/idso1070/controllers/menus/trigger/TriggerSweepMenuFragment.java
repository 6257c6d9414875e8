/*
 * Presents the three trigger sweep modes as a single-choice list and checks the mode currently set
 * on the shared scope. On a tap it stores the new mode and announces it with an in-app broadcast.
 * Rows are built once when the activity is created, and taps are resolved by comparing the row
 * text with string resources.
 */
package com.garnovo.idso1070.controllers.menus.trigger;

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
import com.garnovo.idso1070.models.Trigger;

public class TriggerSweepMenuFragment extends ListFragment {


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String[] values = new String[] {
                getResources().getString(R.string.menu_trigger_sweep_auto),
                getResources().getString(R.string.menu_trigger_sweep_normal),
                getResources().getString(R.string.menu_trigger_sweep_single)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice, values);
        setListAdapter(adapter);
        getListView().setItemsCanFocus(true);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The checked row is the mode's enum ordinal, so the auto/normal/single order above must
        // match the declaration order of TriggerMode.
        getListView().setItemChecked(AppContext.getScope().getTrigger().getTriggerMode().ordinal(), true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String itemValue = (String) getListView().getItemAtPosition(position);
        if (itemValue.equals(getResources().getString(R.string.menu_trigger_sweep_auto))) {
            // The mode is stored before the broadcast is sent, so a receiver that reads the scope
            // on this action already sees the new mode.
            AppContext.getScope().setTriggerMode(Trigger.TriggerMode.AUTO);
            Intent intent = new Intent("android.intent.action.AUTO");
            // LocalBroadcastManager delivers only to receivers registered with it in this app
            // process, matched by the action string.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if (itemValue.equals(getResources().getString(R.string.menu_trigger_sweep_normal))) {
            AppContext.getScope().setTriggerMode(Trigger.TriggerMode.NORMAL);
            Intent intent = new Intent("android.intent.action.NORMAL");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if (itemValue.equals(getResources().getString(R.string.menu_trigger_sweep_single))) {
            AppContext.getScope().setTriggerMode(Trigger.TriggerMode.SINGLE);
            Intent intent = new Intent("android.intent.action.SINGLE");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }
}
