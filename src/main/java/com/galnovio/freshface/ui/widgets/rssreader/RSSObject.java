/*
 * Plain public fields with no behavior; unread starts false until set.
 */
package com.galnovio.freshface.ui.widgets.rssreader;

/**
 * Fields shared by a parsed channel and its items.
 */
class RSSObject {

	public String title;
	public String link;
	public String description;
	public boolean unread;

}
