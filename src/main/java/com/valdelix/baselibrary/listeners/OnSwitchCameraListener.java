/*
 * Callback pair marking the start and end of a camera switch.
 */
package com.valdelix.baselibrary.listeners;

public interface OnSwitchCameraListener {
    void onStart();

    void onEnd();
}
