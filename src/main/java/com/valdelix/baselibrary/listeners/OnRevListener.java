/*
 * Callback pair giving start and end notifications.
 */
package com.valdelix.baselibrary.listeners;

public interface OnRevListener {
    void onStart();

    void onEnd();
}
