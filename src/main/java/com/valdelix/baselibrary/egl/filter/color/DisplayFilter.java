package com.valdelix.baselibrary.egl.filter.color;

import com.valdelix.baselibrary.egl.filter.base.AFilter;

/**
 * The last stage: draws the picture on the screen (or the recorder's surface), with the preview
 * zoom and translation, once or side by side for VR (drawFrameSplit).
 */
public class DisplayFilter extends AFilter {
}
