/*
 * Callback receiving an integer state with a byte array payload.
 */
package com.valdelix.baselibrary.listeners;

public interface AnalysisListener {
    void data(int state, byte[] data);
}
