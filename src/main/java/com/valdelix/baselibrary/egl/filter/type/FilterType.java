package com.valdelix.baselibrary.egl.filter.type;

/**
 * The real-time effects the filter chain can apply.
 */
public enum FilterType {
    /**
     * No effect: the picture as it comes.
     */
    SOURCE
}
