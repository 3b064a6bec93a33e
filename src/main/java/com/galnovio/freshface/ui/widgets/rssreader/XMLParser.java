/*
 * Parses an RSS document, given as a string, into an RSSChannel with an XmlPullParser. It reads
 * the channel's title, link and date, and each item's title, link and description. parseRSS walks
 * three nesting levels (rss, channel, item), each a nextTag loop that ends on the parent's end
 * tag. Every element it does not read is handed to skipUnknownTag. The require calls make any
 * structural mismatch throw, so the caller gets an exception instead of a partial channel.
 */
package com.galnovio.freshface.ui.widgets.rssreader;

import android.text.TextUtils;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {

	/**
	 * Advances event by event until an end tag with the starting tag's name, leaving the parser on
	 * that end tag so the caller's require(END_TAG) check passes.
	 */
	private static void skipUnknownTag(XmlPullParser parser) throws Exception {
		String tag = parser.getName();
		while (parser.next() > 0
				&& (parser.getEventType() != XmlPullParser.END_TAG || !parser
						.getName().equals(tag)))
			;
	}

	public static RSSChannel parseRSS(String body) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(new StringReader(body));
		RSSChannel rss = new RSSChannel();
		// nextTag skips the prolog and whitespace to the root start tag, which must be an rss
		// element with no namespace.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, "", "rss");
		// nextTag returns END_TAG when the enclosing element closes, which ends the loop, and it
		// throws on non-whitespace text between elements.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String node = parser.getName();
			parser.require(XmlPullParser.START_TAG, "", node);
			if ("channel".equals(node)) {
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					String channelNode = parser.getName();
					parser.require(XmlPullParser.START_TAG, "", channelNode);
					if ("title".equals(channelNode)) {
						// nextText leaves the parser on the element's end tag, which the require
						// after the branch relies on.
						rss.title = parser.nextText().trim();
					} else if ("link".equals(channelNode)) {
						rss.link = parser.nextText().trim();
					} else if ("pubDate".equals(channelNode)) {
						String date = parser.nextText().trim();
						// Whichever of pubDate or lastBuildDate comes first with a non-empty value
						// wins; a later one is ignored.
						if (TextUtils.isEmpty(rss.pubDate))
							rss.pubDate = date;
					} else if ("lastBuildDate".equals(channelNode)) {
						String date = parser.nextText().trim();
						if (TextUtils.isEmpty(rss.pubDate))
							rss.pubDate = date;
					} else if ("item".equals(channelNode)) {
						RSSItem item = new RSSItem();
						// Every parsed item starts out unread.
						item.unread = true;
						while (parser.nextTag() == XmlPullParser.START_TAG) {
							String itemNode = parser.getName();
							parser.require(XmlPullParser.START_TAG, "", itemNode);
							if ("title".equals(itemNode)) {
								item.title = parser.nextText().trim();
							} else if ("link".equals(itemNode)) {
								item.link = parser.nextText().trim();
								if (!TextUtils.isEmpty(item.link)
										&& !item.link.startsWith("http://")
										&& !item.link.startsWith("https://")) {
									// relative item links are resolved against the channel link
									if (!TextUtils.isEmpty(rss.link))
										item.link = rss.link + item.link;
								}
							} else if ("description".equals(itemNode)) {
								item.description = parser.nextText().trim();
							} else {
								skipUnknownTag(parser);
							}
							parser.require(XmlPullParser.END_TAG, "", itemNode);
						}
						rss.items.add(item);
					} else {
						skipUnknownTag(parser);
					}
					parser.require(XmlPullParser.END_TAG, "", channelNode);
				}
			} else {
				skipUnknownTag(parser);
			}
			parser.require(XmlPullParser.END_TAG, "", node);
		}
		parser.require(XmlPullParser.END_TAG, "", "rss");
		return rss;
	}
}
