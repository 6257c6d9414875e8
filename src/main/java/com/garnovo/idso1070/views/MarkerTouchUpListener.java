/*
 * Single-method callback that receives the View passed as marker through onMarkerTouchUp.
 */
package com.garnovo.idso1070.views;

import android.view.View;

public interface MarkerTouchUpListener {
    public void onMarkerTouchUp(View marker);
}
