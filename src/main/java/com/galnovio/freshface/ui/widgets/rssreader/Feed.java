/*
 * A plain holder for a stored feed's id, name and link.
 */
package com.galnovio.freshface.ui.widgets.rssreader;

class Feed {

	public int id;
	public String name;
	public String link;
}
