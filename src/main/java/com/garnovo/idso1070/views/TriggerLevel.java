/*
 * Marker subclass with no behaviour of its own; drawing, dragging and the release callback all
 * come from MarkerView.
 */
package com.garnovo.idso1070.views;

import android.content.Context;
import android.util.AttributeSet;

public class TriggerLevel extends MarkerView {

    public TriggerLevel(Context context) {
        super(context);
    }

    public TriggerLevel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


}
