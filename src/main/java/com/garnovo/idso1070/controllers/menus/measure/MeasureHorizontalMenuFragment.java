/*
 * Lists eight time-axis measurements as a single-choice menu. A tap sends a local broadcast whose
 * action names the chosen measurement, and the actual work is left to whichever receivers are
 * registered with LocalBroadcastManager. The fragment keeps no fields: nothing is checked on
 * creation, and the selection lives in the ListView's own checked state.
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

public class MeasureHorizontalMenuFragment extends ListFragment {
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Labels are resolved from string resources each time the activity is created, so they
        // follow the current locale. The click handler compares against the same resources.
        final String[] values = {
                getResources().getString(R.string.menu_horizontal_period),
                getResources().getString(R.string.menu_horizontal_frequency),
                getResources().getString(R.string.menu_horizontal_rise_time),
                getResources().getString(R.string.menu_horizontal_fall_time),
                getResources().getString(R.string.menu_horizontal_plus_duty),
                getResources().getString(R.string.menu_horizontal_minus_duty),
                getResources().getString(R.string.menu_horizontal_plus_width),
                getResources().getString(R.string.menu_horizontal_minus_width)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_single_choice,
                values
        );

        setListAdapter(adapter);
        // Single-choice mode lets the ListView mark the tapped row. No row is checked initially,
        // unlike the source menu, which pre-checks the current trigger channel.
        getListView().setItemsCanFocus(true);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The adapter is backed by the String array, so getItemAtPosition returns the label.
        // Dispatch is by text rather than index, so reordering the array does not change which
        // action a label sends.
        String itemValue = (String) getListView().getItemAtPosition(position);

        // Each branch sends an Intent carrying only an action and no extras. LocalBroadcastManager
        // delivers it within this app's process. A label matching no branch sends nothing.
        if (itemValue.equals(getResources().getString(R.string.menu_horizontal_period))) {
            Intent intent = new Intent("android.intent.action.PERIOD");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if (itemValue.equals(getResources().getString(R.string.menu_horizontal_frequency))) {
            Intent intent = new Intent("android.intent.action.FREQUENCY");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if (itemValue.equals(getResources().getString(R.string.menu_horizontal_rise_time))) {
            Intent intent = new Intent("android.intent.action.RISETIME");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if (itemValue.equals(getResources().getString(R.string.menu_horizontal_fall_time))) {
            Intent intent = new Intent("android.intent.action.FALLTIME");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if (itemValue.equals(getResources().getString(R.string.menu_horizontal_plus_duty))) {
            Intent intent = new Intent("android.intent.action.PLUSDUTY");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if (itemValue.equals(getResources().getString(R.string.menu_horizontal_minus_duty))) {
            Intent intent = new Intent("android.intent.action.MINUSDUTY");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if (itemValue.equals(getResources().getString(R.string.menu_horizontal_plus_width))) {
            Intent intent = new Intent("android.intent.action.PLUSWIDTH");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if (itemValue.equals(getResources().getString(R.string.menu_horizontal_minus_width))) {
            Intent intent = new Intent("android.intent.action.MINUSWIDTH");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }
}
