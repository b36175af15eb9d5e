/*
 * Abstract recording callback; subclasses must implement start and stop, while onError does
 * nothing by default.
 */
package com.valdelix.baselibrary.listeners;

public abstract class OnRecordListener {
    public abstract void onStart();

    public void onError(Throwable throwable) {
    }

    public abstract void onStop();
}
