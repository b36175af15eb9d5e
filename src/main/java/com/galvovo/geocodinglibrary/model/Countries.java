package com.galvovo.geocodinglibrary.model;

/**
 * One GeoJSON Feature of the country borders asset: the id of the country and its border as a
 * MultiPolygon (polygons of rings of [longitude, latitude] points).
 */
public class Countries extends Country {

    private Geometry geometry;

    public double[][][][] getCoordinates() {
        return geometry == null ? new double[0][][][] : geometry.coordinates;
    }

    private static class Geometry {
        private double[][][][] coordinates;
    }
}
