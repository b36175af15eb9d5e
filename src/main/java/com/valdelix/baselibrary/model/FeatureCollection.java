package com.valdelix.baselibrary.model;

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
