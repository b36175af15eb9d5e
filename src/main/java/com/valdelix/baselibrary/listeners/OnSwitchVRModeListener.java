/*
 * Callback pair reporting that VR mode opened or closed.
 */
package com.valdelix.baselibrary.listeners;

public interface OnSwitchVRModeListener {
    void onOpen();

    void onClose();
}
