/*
 * Turns XML text into UserProfile, Personality, Categories, SubCategories, PurchasableItems and
 * PurchaseResult objects. Each parse method returns null for null or empty input; otherwise it
 * runs an XmlPullParser over the string, requires a root result element, and walks its children
 * with nextTag. Fields are filled from attributes or text, and any element the method does not
 * know goes to skipUnknownTag. After each child the matching END_TAG is required, so badly nested
 * or unexpected content throws out of the method instead of being ignored. Attributes are read
 * through getAttributeValue, and numbers are converted by the Utilities helpers.
 */
package com.galnovio.freshface.client;

import android.text.TextUtils;

import com.galnovio.freshface.utils.Utilities;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {

    /**
     * Expects the parser on a START_TAG and leaves it on the END_TAG that closes it (past any nested
     * element of the same name), which the caller's require then checks.
     */
    private static void skipUnknownTag(XmlPullParser parser) throws Exception {
        String tagName = parser.getName();
        // depth counts nested elements with the same name; for x inside x, starting on the outer
        // start tag, the inner start makes depth 1, the inner end tests 1 == 0 and drops depth to
        // 0, and the outer end tests 0 == 0 and stops. Elements with other names are passed over
        // without counting.
        int depth = 0;
        while (parser.next() > 0) {
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(tagName)) {
                depth++;
            } else if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals(tagName)
                    && depth-- == 0) {
                break;
            }
        }
    }

    private static String getAttributeValue(XmlPullParser parser, String name) {
        // The attribute is looked up with no namespace; a missing one becomes an empty string and
        // the value is trimmed, so callers never receive null.
        String value = parser.getAttributeValue("", name);
        if (value == null) {
            value = "";
        }
        return value.trim();
    }

    public static UserProfile parseUserProfile(String xml) throws Exception {
        UserProfile userProfile = null;
        // Null or empty input returns null without creating a parser.
        if (!TextUtils.isEmpty(xml)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            // The profile exists as soon as the input is non-empty, so a result element with no
            // known children still returns one with all fields at zero.
            userProfile = new UserProfile();
            parser.nextTag();
            // The first tag must be result, or require throws.
            parser.require(XmlPullParser.START_TAG, "", "result");
            // nextTag returns END_TAG at the closing result tag, which ends the loop;
            // non-whitespace text between children makes nextTag throw.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                parser.require(XmlPullParser.START_TAG, "", tagName);
                if ("credit".equals(tagName)) {
                    // nextText reads the element's text and leaves the parser on its END_TAG,
                    // which the require below checks.
                    userProfile.credit = Utilities.getInt(parser.nextText().trim());
                } else if ("statistics".equals(tagName)) {
                    // The children of statistics are walked the same way, one level deeper, until
                    // its own END_TAG.
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        String childTagName = parser.getName();
                        parser.require(XmlPullParser.START_TAG, "", childTagName);
                        if ("theme-downloaded".equals(childTagName)) {
                            // The last-modified attribute is read first, while the parser is still
                            // on the START_TAG, because nextText then moves it to the END_TAG.
                            userProfile.themeListUpdateTime = Utilities.getLong(getAttributeValue(parser, "last-modified"));
                            userProfile.themeDownloaded = Utilities.getInt(parser.nextText().trim());
                        } else if ("widget-downloaded".equals(childTagName)) {
                            userProfile.widgetListUpdateTime = Utilities.getLong(getAttributeValue(parser, "last-modified"));
                            userProfile.widgetDownloaded = Utilities.getInt(parser.nextText().trim());
                        } else if ("personality".equals(childTagName)) {
                            userProfile.personalityUpdateTime = Utilities.getLong(getAttributeValue(parser, "last-modified"));
                            // Only the attribute is used here; nextTag throws if this element
                            // holds text.
                            parser.nextTag(); // empty tag
                        } else {
                            // Unknown statistics children are skipped whole, along with any nested
                            // content.
                            skipUnknownTag(parser);
                        }
                        parser.require(XmlPullParser.END_TAG, "", childTagName);
                    }
                } else {
                    skipUnknownTag(parser);
                }
                parser.require(XmlPullParser.END_TAG, "", tagName);
            }
            parser.require(XmlPullParser.END_TAG, "", "result");
        }
        return userProfile;
    }

    public static Personality parsePersonality(String xml) throws Exception {
        Personality personality = null;
        if (!TextUtils.isEmpty(xml)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            // Created for any non-empty input, so a result element with no tag children gives two
            // empty lists.
            personality = new Personality();
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, "", "result");
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                parser.require(XmlPullParser.START_TAG, "", tagName);
                if ("tag".equals(tagName)) {
                    // tagNames and tagWeights grow together, so index i in each belongs to the
                    // same tag element.
                    personality.tagNames.add(getAttributeValue(parser, "name"));
                    personality.tagWeights.add(Float.valueOf(Utilities.getFloat(getAttributeValue(parser, "weight"))));
                    // Name and weight come only from attributes, so the element must be empty or
                    // nextTag throws.
                    parser.nextTag(); // empty tag
                } else {
                    skipUnknownTag(parser);
                }
                parser.require(XmlPullParser.END_TAG, "", tagName);
            }
            parser.require(XmlPullParser.END_TAG, "", "result");
        }
        return personality;
    }

    public static Categories parseCategories(String xml) throws Exception {
        Categories categories = null;
        if (!TextUtils.isEmpty(xml)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, "", "result");
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                parser.require(XmlPullParser.START_TAG, "", tagName);
                if ("categories".equals(tagName)) {
                    // A new Categories replaces the previous one for each categories element, so
                    // only the last is returned; a result element without one returns null.
                    categories = new Categories();
                    String type = getAttributeValue(parser, "type");
                    // The type string is resolved once by AHomeClient.resolveType and then copied
                    // onto every child category.
                    categories.type = AHomeClient.resolveType(type);
                    categories.remoteVersion = Utilities.getInt(getAttributeValue(parser, "remote_version"));
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        String childTagName = parser.getName();
                        parser.require(XmlPullParser.START_TAG, "", childTagName);
                        if ("category".equals(childTagName)) {
                            Category category = new Category();
                            category.type = categories.type;
                            // Numeric attributes that are absent reach Utilities.getInt as an
                            // empty string after getAttributeValue.
                            category.id = Utilities.getInt(getAttributeValue(parser, "id"));
                            category.name = getAttributeValue(parser, "name");
                            category.childCount = Utilities.getInt(getAttributeValue(parser, "child_count"));
                            category.iconVersion = Utilities.getInt(getAttributeValue(parser, "icon_version"));
                            category.iconUrl = getAttributeValue(parser, "icon_url");
                            categories.categories.add(category);
                            parser.nextTag(); // empty tag
                        } else {
                            skipUnknownTag(parser);
                        }
                        parser.require(XmlPullParser.END_TAG, "", childTagName);
                    }
                } else {
                    skipUnknownTag(parser);
                }
                parser.require(XmlPullParser.END_TAG, "", tagName);
            }
            parser.require(XmlPullParser.END_TAG, "", "result");
        }
        return categories;
    }

    public static SubCategories parseSubCategories(String xml) throws Exception {
        SubCategories subCategories = null;
        if (!TextUtils.isEmpty(xml)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, "", "result");
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                parser.require(XmlPullParser.START_TAG, "", tagName);
                if ("subcategories".equals(tagName)) {
                    // As in parseCategories, the last subcategories element wins and a missing one
                    // gives null.
                    subCategories = new SubCategories();
                    String type = getAttributeValue(parser, "type");
                    subCategories.type = AHomeClient.resolveType(type);
                    subCategories.remoteVersion = Utilities.getInt(getAttributeValue(parser, "remote_version"));
                    // category_id is kept on the container only; each SubCategory gets its own id,
                    // name, counts and icon fields.
                    subCategories.categoryId =Utilities.getInt(getAttributeValue(parser, "category_id"));
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        String childTagName = parser.getName();
                        parser.require(XmlPullParser.START_TAG, "", childTagName);
                        if ("subcategory".equals(childTagName)) {
                            SubCategory subCategory = new SubCategory();
                            subCategory.type = subCategories.type;
                            subCategory.id = Utilities.getInt(getAttributeValue(parser, "id"));
                            subCategory.name = getAttributeValue(parser, "name");
                            subCategory.childCount = Utilities.getInt(getAttributeValue(parser, "child_count"));
                            subCategory.iconVersion = Utilities.getInt(getAttributeValue(parser, "icon_version"));
                            subCategory.iconUrl = getAttributeValue(parser, "icon_url");
                            subCategories.subCategories.add(subCategory);
                            parser.nextTag(); // empty tag
                        } else {
                            skipUnknownTag(parser);
                        }
                        parser.require(XmlPullParser.END_TAG, "", childTagName);
                    }
                } else {
                    skipUnknownTag(parser);
                }
                parser.require(XmlPullParser.END_TAG, "", tagName);
            }
            parser.require(XmlPullParser.END_TAG, "", "result");
        }
        return subCategories;
    }

    public static PurchasableItems parsePurchasableItems(String xml) throws Exception {
        PurchasableItems purchasableItems = null;
        if (!TextUtils.isEmpty(xml)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, "", "result");
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                parser.require(XmlPullParser.START_TAG, "", tagName);
                if ("items".equals(tagName)) {
                    purchasableItems = new PurchasableItems();
                    String type = getAttributeValue(parser, "type");
                    purchasableItems.type = AHomeClient.resolveType(type);
                    // Paging values are copied from the items attributes, so current_page and
                    // total_page describe only this reply.
                    purchasableItems.currentPage = Utilities.getInt(getAttributeValue(parser, "current_page"));
                    purchasableItems.totalPage = Utilities.getInt(getAttributeValue(parser, "total_page"));
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        String childTagName = parser.getName();
                        parser.require(XmlPullParser.START_TAG, "", childTagName);
                        if ("item".equals(childTagName)) {
                            PurchasableItem item = new PurchasableItem();
                            // Each item takes the type resolved once for the enclosing items
                            // element.
                            item.type = purchasableItems.type;
                            item.name = getAttributeValue(parser, "name");
                            item.price = Utilities.getInt(getAttributeValue(parser, "price"));
                            item.screenshotUrl = getAttributeValue(parser, "screenshot");
                            item.rating = Utilities.getFloat(getAttributeValue(parser, "rating"));
                            item.download = Utilities.getInt(getAttributeValue(parser, "download"));
                            item.id = Utilities.getInt(getAttributeValue(parser, "item_id"));
                            item.categoryId = Utilities.getInt(getAttributeValue(parser, "category_id"));
                            item.version = getAttributeValue(parser, "version");
                            // A price of 0 or less forces purchased to true whatever the attribute
                            // says; otherwise parseBoolean gives true only for "true" in any case,
                            // so a price of 5 with purchased="yes" or no attribute gives false.
                            if (item.price <= 0) {
                                item.purchased = true;
                            } else {
                                item.purchased = Boolean.parseBoolean(getAttributeValue(parser, "purchased"));
                            }
                            // package_id stays a trimmed string and may be empty when the
                            // attribute is absent.
                            item.packageId = getAttributeValue(parser, "package_id");
                            // source keeps its default unless the attribute is "market" in any
                            // case, which sets it to SOURCE_MARKET.
                            if ("market".equalsIgnoreCase(getAttributeValue(parser, "source"))) {
                                item.source = PurchasableItem.SOURCE_MARKET;
                            }
                            purchasableItems.items.add(item);
                            // Every field comes from attributes, so the item element must be empty
                            // or nextTag throws.
                            parser.nextTag(); // empty tag
                        } else {
                            skipUnknownTag(parser);
                        }
                        parser.require(XmlPullParser.END_TAG, "", childTagName);
                    }
                } else {
                    skipUnknownTag(parser);
                }
                parser.require(XmlPullParser.END_TAG, "", tagName);
            }
            parser.require(XmlPullParser.END_TAG, "", "result");
        }
        return purchasableItems;
    }

    public static PurchaseResult parsePurchaseResult(String xml) throws Exception {
        PurchaseResult purchaseResult = null;
        if (!TextUtils.isEmpty(xml)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            // Created up front; itemIds and itemUrls are parallel lists with one entry each per
            // item element, in document order.
            purchaseResult = new PurchaseResult();
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, "", "result");
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                parser.require(XmlPullParser.START_TAG, "", tagName);
                if ("item".equals(tagName)) {
                    int id = Utilities.getInt(getAttributeValue(parser, "id"));
                    String url = getAttributeValue(parser, "url");
                    purchaseResult.itemIds.add(Integer.valueOf(id));
                    purchaseResult.itemUrls.add(url);
                    parser.nextTag(); // empty tag
                } else if ("discount".equals(tagName)) {
                    // The text goes to Utilities.getFloat untrimmed, unlike the trimmed credit
                    // text in parseUserProfile.
                    purchaseResult.discount = Utilities.getFloat(parser.nextText());
                } else if ("deduction".equals(tagName)) {
                    purchaseResult.deduction = Utilities.getFloat(parser.nextText());
                } else if ("credit".equals(tagName)) {
                    // A repeated discount, deduction or credit element overwrites the earlier
                    // value, so the last one counts.
                    purchaseResult.credit = Utilities.getFloat(parser.nextText());
                } else {
                    skipUnknownTag(parser);
                }
                parser.require(XmlPullParser.END_TAG, "", tagName);
            }
            parser.require(XmlPullParser.END_TAG, "", "result");
        }
        return purchaseResult;
    }
}
