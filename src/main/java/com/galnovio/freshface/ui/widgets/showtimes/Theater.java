/*
 * Serializable record of one theater and its movies, which lets it travel as an intent extra.
 */
package com.galnovio.freshface.ui.widgets.showtimes;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Entity represents a Theater.
 */
public class Theater implements Serializable{

	private static final long serialVersionUID = -1202271989363244353L;
	String name;
    String theaterUrl;
    String addressLine;
    String municipality;
    String region;
    String postalCode;
    String countryCode;
    String phone;
    String mapUrl;
    ArrayList<Movie> movies;
    int id;

    public Theater() {
        // A new theater starts with id -1 and an empty movies list, so the parser can add movies
        // straight away.
        id = -1;
        movies = new ArrayList<Movie>();
    }

    @Override
    public String toString() {
        // Produces the name and the address line on two lines, which is the text the theater info
        // view shows.
        StringBuilder buf = new StringBuilder();
        buf.append(name)
           .append('\n')
           .append(addressLine);
        return buf.toString();
    }
}
