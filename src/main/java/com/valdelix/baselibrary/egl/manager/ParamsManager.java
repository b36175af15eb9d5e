package com.valdelix.baselibrary.egl.manager;

import android.content.Context;

/**
 * Settings shared by the GL pipeline: the context of the screen that renders.
 */
public class ParamsManager {
    public static Context context;
}
