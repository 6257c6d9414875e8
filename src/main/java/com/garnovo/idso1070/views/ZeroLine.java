/*
 * Inherits all drawing, dragging and release reporting from MarkerView and adds nothing itself.
 */
package com.garnovo.idso1070.views;

import android.content.Context;
import android.util.AttributeSet;

public class ZeroLine extends MarkerView {
    public ZeroLine(Context context) {
        super(context);
    }

    public ZeroLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
