package com.galvovo.geocodinglibrary.model;

/**
 * The country that holds a location: its id is the ISO 3166-1 alpha-2 code (upper case).
 */
public class Country {

    private String id;

    public String getId() {
        return id;
    }
}
