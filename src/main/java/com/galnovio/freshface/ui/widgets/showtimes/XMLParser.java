/*
 * Turns a showtimes HTML page into Theater objects. It cuts the text between the first theater
 * block and the links block, strips non-breaking spaces and newlines, splits at each theater
 * block, and reads each non-blank piece with HtmlCleaner.
 */
package com.galnovio.freshface.ui.widgets.showtimes;

import java.util.ArrayList;
import java.util.List;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * A simple parser extracting theaters and their movies
 * from a showtimes HTML page.
 */


public class XMLParser {
    public static List<Theater> parseTheaters(String body) throws Exception {
    	List<Theater> lst = new ArrayList<Theater>();
    	Movie movie = new Movie();
    	// If a marker is missing, indexOf returns -1 and substring throws. That exception reaches
    	// the caller.
    	String s = body.substring(body.indexOf("<div class=\"theater\">"),body.length());
    	String[] item = s.substring(0,s.indexOf("<div class=\"links clearfix\">")).replaceAll("&nbsp;", "").replaceAll("\n", "").split("<div class=\"theater\">");
    	HtmlCleaner hc = new HtmlCleaner();
    	for(int i = 0,size = item.length; i < size; i++) {
    		if(!item[i].trim().equals("")) {
	    		Theater theater = new Theater();
	    		TagNode tn = hc.clean(item[i]);
	    		// These are the children of the piece's second tag. Index 0 is the name, and index
	    		// 1 holds the address and phone split at the first '|'. From index 2 on they come
	    		// in pairs: an even index holds a movie name and the next odd index holds its
	    		// showtimes.
	    		TagNode[] tt = tn.getChildTags()[1].getChildTags();
	    		for(int j = 0, k=0; j < tt.length ; j++) {
	    			if (j == 0) {
	    				theater.name = tt[j].getText().toString();
	    			} else if(j == 1) {
	    				String ts = tt[j].getText().toString();
	    				theater.addressLine = ts.substring(0, ts.indexOf("|"));
	    				theater.phone = ts.substring(ts.indexOf("|")+1, ts.length());
	    			}
	    			if(j > 1) {
	    				if(j%2 == 1) {
	    					String showtime = tt[j].getText().toString().trim().replaceAll("                                                               ","").replaceAll("                                                      ", "");
	    					movie.showtime = showtime;
	    					k++;
	    				} else {
	    					String name = tt[j].getText().toString().trim().replaceAll("           ", ",");
	    					movie.name = name;
	    					k++;
	    				}
	    			}
	    			// k counts the fields gathered. After a pair, for example j=2 for the name and
	    			// j=3 for the showtimes, k is 2, so the movie is stored and a fresh one is
	    			// started.
	    			if(k==2) {
	    				theater.movies.add(movie);
	    				movie = new Movie();
	    				k = 0;
	    			}
	    		}
	    		lst.add(theater);
    		}
    	}
        return lst;
    }
}
