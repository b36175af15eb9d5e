/*
 * Holds a list of Countries features with a plain getter and setter. The list is null until set.
 */
package com.valdelix.baselibrary.model;

import com.galvovo.geocodinglibrary.model.Countries;

import java.util.List;

public class FeatureCollection {
    private List<Countries> features;

    public List<Countries> getFeatures() {
        return features;
    }

    public void setFeatures(List<Countries> features) {
        this.features = features;
    }
}
