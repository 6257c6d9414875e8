/*
 * Lists twelve measurement labels as a single-choice menu and turns a tap into a local broadcast
 * whose action identifies the chosen measurement. Nothing is read from or written to the scope
 * model here. Each item only names an action, and whatever registered receivers do with it happens
 * outside this fragment.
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

public class MeasureVerticalMenuFragment extends ListFragment {
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Twelve labels in this order. The click handler matches each one by text through an
        // if/else chain, so a new entry here needs a matching branch, or tapping it sends nothing.
        final String[] values = {
                getResources().getString(R.string.menu_vertical_max),
                getResources().getString(R.string.menu_vertical_min),
                getResources().getString(R.string.menu_vertical_peak_value),
                getResources().getString(R.string.menu_vertical_top_value),
                getResources().getString(R.string.menu_vertical_low_value),
                getResources().getString(R.string.menu_vertical_median_value),
                getResources().getString(R.string.menu_vertical_vritual_value),
                getResources().getString(R.string.menu_vertical_range),
                getResources().getString(R.string.menu_vertical_mean_value),
                getResources().getString(R.string.menu_vertical_period_quantity),
                getResources().getString(R.string.menu_vertical_preshoot),
                getResources().getString(R.string.menu_vertical_overshoot)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_single_choice,
                values
        );

        setListAdapter(adapter);

        // No row is pre-checked, so the radio marks start empty each time the fragment's activity
        // is created.
        getListView().setItemsCanFocus(true);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The item comes from the String-array adapter, so this is the tapped label, and all
        // dispatch below depends only on that text.
        String itemValue = (String) getListView().getItemAtPosition(position);

        // Each comparison fetches the resource string again, and the first equal label wins. If
        // two resources had identical text, tapping either would send the earlier branch's action.
        if(itemValue.equals(getResources().getString(R.string.menu_vertical_max))) {
            Intent intent = new Intent("android.intent.action.MAX");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if(itemValue.equals(getResources().getString(R.string.menu_vertical_min))) {
            Intent intent = new Intent("android.intent.action.MIN");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if(itemValue.equals(getResources().getString(R.string.menu_vertical_peak_value))) {
            Intent intent = new Intent("android.intent.action.PEAKVALUE");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if(itemValue.equals(getResources().getString(R.string.menu_vertical_top_value))) {
            Intent intent = new Intent("android.intent.action.TOPVALUE");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if(itemValue.equals(getResources().getString(R.string.menu_vertical_low_value))) {
            Intent intent = new Intent("android.intent.action.LOWVALUE");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if(itemValue.equals(getResources().getString(R.string.menu_vertical_median_value))) {
            // Receivers must filter on these exact action strings, such as MEDUANVALUE and
            // VRITUALVALUE here. Renaming one on only one side means the broadcast reaches no
            // receiver.
            Intent intent = new Intent("android.intent.action.MEDUANVALUE");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if(itemValue.equals(getResources().getString(R.string.menu_vertical_vritual_value))) {
            Intent intent = new Intent("android.intent.action.VRITUALVALUE");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if(itemValue.equals(getResources().getString(R.string.menu_vertical_range))) {
            Intent intent = new Intent("android.intent.action.RANGE");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if(itemValue.equals(getResources().getString(R.string.menu_vertical_mean_value))) {
            Intent intent = new Intent("android.intent.action.MEANVALUE");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if(itemValue.equals(getResources().getString(R.string.menu_vertical_period_quantity))) {
            // The period-quantity item sends QUANTITY, an action name that differs from its
            // resource name, so search for this string when tracing the receiver.
            Intent intent = new Intent("android.intent.action.QUANTITY");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if(itemValue.equals(getResources().getString(R.string.menu_vertical_preshoot))) {
            Intent intent = new Intent("android.intent.action.PRESHOOT");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } else if(itemValue.equals(getResources().getString(R.string.menu_vertical_overshoot))) {
            // The last branch. A label matching none of the twelve strings falls through, and no
            // broadcast is sent.
            Intent intent = new Intent("android.intent.action.OVERSHOOT");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }
}
