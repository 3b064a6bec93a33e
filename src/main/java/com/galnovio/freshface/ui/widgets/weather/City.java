/*
 * Holds one city search result. toString joins name and country with a comma and a space.
 */
package com.galnovio.freshface.ui.widgets.weather;

/**
 * City information class
 */
public class City {

    public City() {
    }

    public String country;
    public String name;
    public String zipcode;

    public String toString() {
        return name + ", " + country;
    }
}
