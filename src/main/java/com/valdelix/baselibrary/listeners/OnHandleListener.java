/*
 * Callback with start, complete and failure notifications for an operation.
 */
package com.valdelix.baselibrary.listeners;

public interface OnHandleListener {
    void onStart();

    void onComplete();

    void onFall();
}
