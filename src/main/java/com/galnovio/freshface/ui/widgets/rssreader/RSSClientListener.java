/*
 * The callback that RSSClient reports to: getOwnerContext supplies the context for database calls,
 * and rssUpdated is called from RSSClient's background thread.
 */
package com.galnovio.freshface.ui.widgets.rssreader;

import android.content.Context;

public interface RSSClientListener {

	public void rssUpdated(boolean successful);

	public Context getOwnerContext();
}
