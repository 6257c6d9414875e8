/*
 * Spinner for the time base that tracks whether its list is open and reports open and close events
 * to an optional SpinnerEventsListener. performClick marks the list open and rebuilds the adapter
 * from timebase_string_array with gray drop-down text. It then preselects the item at the
 * oscilloscope's current time base ordinal before the list opens. Closing is detected in
 * onWindowFocusChanged: when the window regains focus while the open flag is set, onPopupDismissed
 * clears the flag and notifies the listener.
 */
package com.garnovo.idso1070.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnovo.idso1070.R;
import com.garnovo.idso1070sdk.Oscilloscope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressLint("AppCompatCustomView")
public class TimeBaseSpinner extends Spinner {
	public interface SpinnerEventsListener {
		void onSpinnerOpened(Spinner spinner);

		void onSpinnerClosed(Spinner spinner);
	}

	/**
	 * True from performClick until onPopupDismissed.
	 */
	private boolean openInitiated = false;

	// Called when the spinner opens/closes
	private SpinnerEventsListener spinnerListener;

	/**
	 * All constructors pass straight through to Spinner and set no extra state.
	 */
	public TimeBaseSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
		super(context, attrs, defStyleAttr, mode);
	}

	public TimeBaseSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public TimeBaseSpinner(Context context) {
		super(context);
	}

	public TimeBaseSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeBaseSpinner(Context context, int mode) {
		super(context, mode);
	}

	public boolean isPopupOpen() {
		return openInitiated;
	}

	/**
	 * Public, so callers can also report a dismissal; the listener is notified only when one is
	 * set.
	 */
	public void onPopupDismissed() {
		openInitiated = false;
		if (spinnerListener != null) {
			spinnerListener.onSpinnerClosed(TimeBaseSpinner.this);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		// if the user opens, and then closes the list (without selecting an item), this is how we know
		if (isPopupOpen() && hasWindowFocus) {
			onPopupDismissed();
		}
	}

	@Override
	public boolean performClick() {
		// The flag is set before the listener is notified, so isPopupOpen already returns true
		// inside onSpinnerOpened.
		openInitiated = true;

		if (spinnerListener != null) {
			spinnerListener.onSpinnerOpened(TimeBaseSpinner.this);
		}

		String[] values = getResources().getStringArray(R.array.timebase_string_array);
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size.
		List<String> spinnerArray = new ArrayList<>(Arrays.asList(values));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), R.layout.timebase_spinner_item, spinnerArray) {
			@Override
			public boolean isEnabled(int position) {
				// Every entry is enabled, so any time base can be picked.
				return true;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View mView = super.getDropDownView(position, convertView, parent);
				TextView mTextView = (TextView) mView;
				// Only the drop-down rows are gray; the closed spinner uses timebase_spinner_item
				// unchanged.
				mTextView.setTextColor(Color.GRAY);
				return mView;
			}
		};

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.setAdapter(adapter);

		// The time base's ordinal is used as a position in the string array, so the enum order
		// must match the array order; for example, ordinal 3 selects the fourth string.
		setSelection(Oscilloscope.getTimeBase().ordinal());

		// The list opens only after the new adapter and the selection are in place.
		return super.performClick();
	}

	public void setSpinnerEventsListener(SpinnerEventsListener onSpinnerEventsListener) {
		// Passing null turns the open and close notifications off.
		spinnerListener = onSpinnerEventsListener;

	}
}
