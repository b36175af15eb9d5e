package com.valdelix.baselibrary.egl.util;

/**
 * How a zoomed picture is placed: both zoom about the centre of the picture.
 */
public enum Zoom {
    /**
     * 放大缩小移动策略：中部不规则. The zoomed window follows the translation, kept inside the picture.
     */
    CENTER_VARIABLE,
    /**
     * The zoomed window stays at the centre; translations are ignored.
     */
    CENTER_INVARIANT
}
