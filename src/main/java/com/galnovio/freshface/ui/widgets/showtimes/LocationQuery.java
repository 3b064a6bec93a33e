/*
 * Holds a location lookup request; this constructor sets only the coordinates from a Location and
 * leaves name null.
 */
package com.galnovio.freshface.ui.widgets.showtimes;

import android.location.Location;

/**
 * What LocateTask looks up: a place name, or coordinates when the name is empty. NaN coordinates
 * mean there are none.
 */
class LocationQuery {
    public String name;
    public double lat = Double.NaN;
    public double lon = Double.NaN;

    public LocationQuery(Location location) {
        lat = location.getLatitude();
        lon = location.getLongitude();
    }
}
