/*
 * A serializable movie entry whose toString gives the row text shown in MovieView's list. That
 * text is the name alone, or the name and showtime on two lines, e.g. "Film\n7:00 PM".
 */
package com.galnovio.freshface.ui.widgets.showtimes;

import android.text.TextUtils;

import java.io.Serializable;

class Movie implements Serializable {
	    private static final long serialVersionUID = -8817126176261837282L;

	    String name;

	    String showtime;

	    @Override
	    public String toString() {
	        StringBuilder buf = new StringBuilder();
	        buf.append(name);
	        if (!TextUtils.isEmpty(showtime)) {
	            buf.append('\n');
	            buf.append(showtime);
	        }
	        return buf.toString();
	    }
	}
