/*
 * Mutable holder for a list of Countries entries, read and written only through its getter and
 * setter.
 */
package com.galvovo.geocodinglibrary.model;

import java.util.List;

/**
 * @Description: GeoJsonObject 对象
 */

public class FeatureCollection {

    private List<Countries> features;

    public List<Countries> getFeatures() {
        return features;
    }

    public void setFeatures(List<Countries> features) {
        this.features = features;
    }
}
