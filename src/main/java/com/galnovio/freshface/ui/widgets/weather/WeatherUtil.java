/*
 * Converts whole-degree temperatures between Fahrenheit and Celsius, truncating toward zero.
 */
package com.galnovio.freshface.ui.widgets.weather;

public class WeatherUtil {

    public static int Fah2Cel(int f) {
        return (int) ((f - 32) / 1.8);
    }

    public static int cel2Fah(int c) {
        return (int) ((1.8 * c) + 32);
    }
}
