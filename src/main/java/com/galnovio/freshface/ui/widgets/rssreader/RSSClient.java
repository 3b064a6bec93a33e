/*
 * Refreshes a Config's feeds on a new minimum-priority thread. For each feed id it looks up the
 * link through the listener's context, sends a GET, parses the body with XMLParser.parseRSS and
 * replaces that feed's stored items. After the loop the listener gets true; the first exception
 * stops the remaining feeds and reports false. The connection manager is shut down in either case.
 */
package com.galnovio.freshface.ui.widgets.rssreader;

import com.galnovio.freshface.ui.widgets.WebClient;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RSSClient extends WebClient {

	private RSSClientListener mListener;

	public void updateRSS(final Config config) {

		Thread t = new Thread() {

			@Override
			public void run() {
				setName("RSSReaderView HTTP Thread");
				DefaultHttpClient client = createHttpClient();

				try {

					HttpGet method = new HttpGet();
					for (int id : config.getFeedIds()) {
						// load link from database
						String link = null;
						// With no listener there is no context for the lookup, so link stays null
						// and the feed is skipped.
						if (mListener != null) {
							link = RSSReaderDBUtil.getFeedLink(mListener
									.getOwnerContext(), id);
						}

						if (link != null) {
							method.setURI(URI.create(link));
							HttpResponse response = client.execute(method);
							// Any status below 300 is parsed, for example 200; a 404 skips this
							// feed without failing the run.
							if (response.getStatusLine().getStatusCode() < 300) {
								String xml = getBodyAsString(response
										.getEntity());
								RSSChannel ch = XMLParser.parseRSS(xml);

								if (mListener != null) {
									// The old items are deleted before the new ones are saved, so
									// the feed's stored items are replaced, not added to.
									RSSReaderDBUtil.deleteItems(mListener
											.getOwnerContext(), config, id);
									RSSReaderDBUtil.saveItems(mListener
											.getOwnerContext(), ch, config, id);
								}
							}
						}
					}
					if (mListener != null) {
						mListener.rssUpdated(true);
					}

				} catch (Exception e) {
					if (mListener != null) {
						mListener.rssUpdated(false);
					}
				} finally {
					client.getConnectionManager().shutdown();
				}
			}

		};

		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public RSSClientListener getListener() {
		return mListener;
	}

	public void setListener(RSSClientListener listener) {
		this.mListener = listener;
	}
}
