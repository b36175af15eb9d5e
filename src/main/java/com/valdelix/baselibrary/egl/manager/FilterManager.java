package com.valdelix.baselibrary.egl.manager;

import com.valdelix.baselibrary.egl.filter.base.AFilter;
import com.valdelix.baselibrary.egl.filter.base.AFilterGroup;
import com.valdelix.baselibrary.egl.filter.type.FilterType;

/**
 * Makes the filters of each FilterType.
 */
public class FilterManager {

    /**
     * The filter of one effect; SOURCE draws the picture as it is.
     */
    public static AFilter getFilter(FilterType type) {
        switch (type) {
            case SOURCE:
            default:
                return new AFilter() {
                };
        }
    }

    public static AFilterGroup getFilterGroup() {
        return new AFilterGroup();
    }
}
