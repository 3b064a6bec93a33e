/*
 * A parsed channel: its pubDate and item list, which starts empty.
 */
package com.galnovio.freshface.ui.widgets.rssreader;

import java.util.ArrayList;
import java.util.List;

class RSSChannel extends RSSObject {

	public String pubDate;
	public List<RSSItem> items = new ArrayList<RSSItem>();

}
