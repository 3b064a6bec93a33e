/*
 * Turns ESPN XML feeds into News and Score objects with a pull parser. Both parsers walk the tree
 * level by level: each loop advances with nextTag, handles the element names it knows, passes any
 * other element to skipUnknownTag, and then requires the matching end tag before moving to the
 * next sibling. Because nextTag and require throw on non-whitespace text between elements or on a
 * broken structure, such input raises an exception to the caller instead of giving a partial list.
 */
package com.galnovio.freshface.ui.widgets.espn;

import android.text.TextUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {
    /**
     * Consumes events until an end tag with the current start tag's name, leaving the parser on
     * that end tag so the caller's require(END_TAG) check passes.
     */
    private static void skipUnknownTag(XmlPullParser parser) throws Exception {
        String tag = parser.getName();
        int eventType = 0;
        while ((eventType = parser.next()) > 0) {
            if (eventType == XmlPullParser.END_TAG && parser.getName().equals(tag)) {
                break;
            }
        }
    }

    /**
     * Reads an attribute in the empty namespace; a missing attribute becomes an empty string, so
     * callers can compare without a null check.
     */
    private static String getAttributeValue(XmlPullParser parser, String attributeName) {
        String value = (parser.getAttributeValue("", attributeName));
        if (value == null) {
            value = "";
        }
        return value.trim();
    }

    /**
     * Reads Generator, then Session, then Group, then Node, and keeps the Node entries of every
     * Group whose groupId attribute equals groupId ignoring case. All other children and groups
     * are skipped whole, and nodes from several matching groups are appended in document order.
     */
    public static List<News> parseNewsList(String body, String groupId) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(body));

        List<News> result = new ArrayList<News>();
        News n = null;
        // The first nextTag must land on the Generator root, or require throws.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "", "Generator");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String nodeName1 = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", nodeName1);
            if ("Session".equals(nodeName1)) {
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String nodeName2 = parser.getName();
                    parser.require(XmlPullParser.START_TAG, "", nodeName2);
                    if ("Group".equals(nodeName2)) {
                        String thisGroupId = getAttributeValue(parser, "groupId");
                        // groupId must be non-null; thisGroupId never is, because
                        // getAttributeValue substitutes an empty string.
                        if (groupId.equalsIgnoreCase(thisGroupId)) {
                            while (parser.nextTag() == XmlPullParser.START_TAG) {
                                String nodeName3 = parser.getName();
                                parser.require(XmlPullParser.START_TAG, "", nodeName3);
                                if ("Node".equals(nodeName3)) {
                                    n = new News();
                                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                                        String nodeName4 = parser.getName();
                                        parser.require(XmlPullParser.START_TAG, "", nodeName4);
                                        if ("Headline".equals(nodeName4)) {
                                            // Text is trimmed, so whitespace-only content counts
                                            // as empty in the check below.
                                            n.headline = parser.nextText().trim();
                                        } else if ("URL".equals(nodeName4)) {
                                            n.link = parser.nextText().trim();
                                        } else {
                                            skipUnknownTag(parser);
                                        }
                                        parser.require(XmlPullParser.END_TAG, "", nodeName4);
                                    }
                                    // A Node missing either value is dropped; for example, a Node
                                    // with only a URL child adds nothing.
                                    if (!TextUtils.isEmpty(n.headline) &&
                                            !TextUtils.isEmpty(n.link)) {
                                        result.add(n);
                                    }
                                } else {
                                    skipUnknownTag(parser);
                                }
                                parser.require(XmlPullParser.END_TAG, "", nodeName3);
                            }
                        } else {
                            skipUnknownTag(parser);
                        }
                    } else {
                        skipUnknownTag(parser);
                    }
                    parser.require(XmlPullParser.END_TAG, "", nodeName2);
                }
            } else {
                skipUnknownTag(parser);
            }
            parser.require(XmlPullParser.END_TAG, "", nodeName1);
        }
        parser.require(XmlPullParser.END_TAG, "", "Generator");

        return result;
    }

    /**
     * Builds one Score per GAME child of SCORES. Unlike the news parser, text is kept untrimmed,
     * and a GAME is added even when some children are absent, leaving those fields unset by this
     * method.
     */
    public static List<Score> parseScoreList(String body) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(body));

        List<Score> result = new ArrayList<Score>();
        Score s = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "", "SCORES");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String nodeName1 = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", nodeName1);
            if ("GAME".equals(nodeName1)) {
                s = new Score();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String nodeName2 = parser.getName();
                    parser.require(XmlPullParser.START_TAG, "", nodeName2);
                    if ("GAMEID".equals(nodeName2)) {
                        s.gameId = parser.nextText();
                    } else if ("URL".equals(nodeName2)) {
                        s.link = parser.nextText();
                    } else if ("AWAY".equals(nodeName2)) {
                        // AWAY and HOME hold nested TEAM and SCORE children, so each gets its own
                        // loop, which ends on the AWAY or HOME end tag that the require after the
                        // chain checks.
                        while (parser.nextTag() == XmlPullParser.START_TAG) {
                            String nodeName3 = parser.getName();
                            parser.require(XmlPullParser.START_TAG, "", nodeName3);
                            if ("TEAM".equals(nodeName3)) {
                                s.awayTeam = parser.nextText();
                            } else if ("SCORE".equals(nodeName3)) {
                                s.awayScore = parser.nextText();
                            } else {
                                skipUnknownTag(parser);
                            }
                            parser.require(XmlPullParser.END_TAG, "", nodeName3);
                        }
                    } else if ("HOME".equals(nodeName2)) {
                        while (parser.nextTag() == XmlPullParser.START_TAG) {
                            String nodeName3 = parser.getName();
                            parser.require(XmlPullParser.START_TAG, "", nodeName3);
                            if ("TEAM".equals(nodeName3)) {
                                s.homeTeam = parser.nextText();
                            } else if ("SCORE".equals(nodeName3)) {
                                s.homeScore = parser.nextText();
                            } else {
                                skipUnknownTag(parser);
                            }
                            parser.require(XmlPullParser.END_TAG, "", nodeName3);
                        }
                    } else if ("STATUSID".equals(nodeName2)) {
                        s.statusId = parser.nextText();
                    } else if ("STATUS".equals(nodeName2)) {
                        s.status = parser.nextText();
                    } else if ("STATUSLINE".equals(nodeName2)) {
                        // Joins every DATA child with a comma and a space, e.g. DATA "Final" and
                        // DATA "OT" give "Final, OT"; with no DATA child the line is an empty
                        // string.
                        StringBuilder buf = new StringBuilder();
                        while (parser.nextTag() == XmlPullParser.START_TAG) {
                            String nodeName3 = parser.getName();
                            parser.require(XmlPullParser.START_TAG, "", nodeName3);
                            if ("DATA".equals(nodeName3)) {
                                if (buf.length() > 0) {
                                    buf.append(", ");
                                }
                                buf.append(parser.nextText());
                            } else {
                                skipUnknownTag(parser);
                            }
                            parser.require(XmlPullParser.END_TAG, "", nodeName3);
                        }
                        s.statusLine = buf.toString();
                    } else {
                        skipUnknownTag(parser);
                    }
                    parser.require(XmlPullParser.END_TAG, "", nodeName2);
                }
                result.add(s);
            } else {
                skipUnknownTag(parser);
            }
            parser.require(XmlPullParser.END_TAG, "", nodeName1);
        }
        parser.require(XmlPullParser.END_TAG, "", "SCORES");

        return result;
    }
}
