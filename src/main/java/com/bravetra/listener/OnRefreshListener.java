/*
 * Callback run when the user asks a refreshable view to reload its content.
 */
package com.bravetra.listener;

public interface OnRefreshListener {
    void onRefresh();
}
