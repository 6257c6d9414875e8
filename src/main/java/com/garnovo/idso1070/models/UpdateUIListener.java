/*
 * Single no-argument callback, onUpdateUI, with nothing passed or returned.
 */
package com.garnovo.idso1070.models;

public interface UpdateUIListener {
    public void onUpdateUI();
}
