/*
 * Single-method callback fired when a photograph succeeds.
 */
package com.valdelix.baselibrary.listeners;

public interface OnPhotographListener {
    void onSuccess();
}
