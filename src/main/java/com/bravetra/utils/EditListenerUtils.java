/*
 * Keeps one static list of EditListener objects and passes each edit-mode change to all of them in
 * the order they were added. The list keeps strong references for the life of the process, so
 * every listener that is added must also be removed.
 */
package com.bravetra.utils;

import com.bravetra.listener.EditListener;

import java.util.ArrayList;
import java.util.List;

public class EditListenerUtils {

    public static final int PHOTO = 0;
    public static final int VIDEO = 0;

    private static List<EditListener> listenerList = new ArrayList<>();

    public static void addListener(EditListener listener) {
        listenerList.add(listener);
    }

    public static void removeListener(EditListener listener) {
        listenerList.remove(listener);
    }

    public static void setEdit(int type, boolean edit) {
        // Listeners must not add or remove entries from inside onEdit, because changing the
        // ArrayList during this for-each loop can throw ConcurrentModificationException.
        for (EditListener listener : listenerList)
            listener.onEdit(type, edit);
    }
}
