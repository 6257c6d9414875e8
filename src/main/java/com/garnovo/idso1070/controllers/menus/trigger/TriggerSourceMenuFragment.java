/*
 * Presents the trigger source channels as a single-choice list, checks the channel currently set
 * on the shared scope, and stores a tapped channel back on that scope. Rows are built once when
 * the activity is created, and taps are resolved by comparing the row text with string resources.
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

public class TriggerSourceMenuFragment extends ListFragment {


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The trailing comma adds no element, so the list holds exactly two rows.
        String[] values = new String[] {
                getResources().getString(R.string.menu_trigger_source_ch1),
                getResources().getString(R.string.menu_trigger_source_ch2),
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice, values);
        setListAdapter(adapter);
        getListView().setItemsCanFocus(true);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The checked row is the channel's enum ordinal, so CH1 and CH2 must keep their
        // declaration order in TriggerChannel to line up with these two rows.
        getListView().setItemChecked(AppContext.getScope().getTrigger().getTriggerChannel().ordinal(), true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String itemValue = (String) getListView().getItemAtPosition(position);
        // Matching is by displayed text; a row that matches no branch changes nothing.
        if (itemValue.equals(getResources().getString(R.string.menu_trigger_source_ch1))) {
            AppContext.getScope().setTriggerChannel(Trigger.TriggerChannel.CH1);
        } else if (itemValue.equals(getResources().getString(R.string.menu_trigger_source_ch2))) {
            AppContext.getScope().setTriggerChannel(Trigger.TriggerChannel.CH2);
        } else if (itemValue.equals(getResources().getString(R.string.menu_trigger_sourc_ext))) {
            AppContext.getScope().setTriggerChannel(Trigger.TriggerChannel.EXT);
        }
    }
}
