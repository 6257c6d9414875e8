/*
 * Presents the two trigger slopes as a single-choice list, checks the slope currently held by the
 * shared scope, and writes a tapped choice back to that scope. The list is filled once when the
 * activity is created. Each tap is resolved by comparing the row's text with the same string
 * resources.
 */
package com.garnovo.idso1070.controllers.menus.trigger;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garnovo.idso1070.R;
import com.garnovo.idso1070.models.AppContext;
import com.garnovo.idso1070.models.Trigger;

public class TriggerSlopeMenuFragment extends ListFragment {


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String[] values = new String[] {
                getResources().getString(R.string.menu_trigger_slope_rising),
                getResources().getString(R.string.menu_trigger_slope_falling)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice, values);
        setListAdapter(adapter);
        getListView().setItemsCanFocus(true);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The checked row is the slope's enum ordinal, so the rising/falling order above must
        // follow the declaration order of TriggerSlope.
        getListView().setItemChecked(AppContext.getScope().getTrigger().getTriggerSlope().ordinal(), true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String itemValue = (String) getListView().getItemAtPosition(position);
        // A tap is matched by its text, not its position; text matching neither string leaves the
        // slope unchanged.
        if (itemValue.equals(getResources().getString(R.string.menu_trigger_slope_rising))) {
            AppContext.getScope().setTriggerSlope(Trigger.TriggerSlope.RISING_EDGE);
        } else if (itemValue.equals(getResources().getString(R.string.menu_trigger_slope_falling))) {
            AppContext.getScope().setTriggerSlope(Trigger.TriggerSlope.FALLING_EDGE);
        }
    }
}
