/*
 * Adds nothing to RSSObject; an empty subtype for a channel's items.
 */
package com.galnovio.freshface.ui.widgets.rssreader;

class RSSItem extends RSSObject {

}
