/*
 * Callback for edit-mode changes, where type says which list changed and flag says whether editing
 * is now on.
 */
package com.bravetra.listener;

public interface EditListener {
    void onEdit(int type, boolean flag);
}
