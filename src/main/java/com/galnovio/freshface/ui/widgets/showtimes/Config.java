/*
 * Holds the showtimes widget's saved settings, a single zip code for theater lookups.
 */
package com.galnovio.freshface.ui.widgets.showtimes;

/**
 * Config data for Showtimes
 */
class Config {
    String zipCode;
}
