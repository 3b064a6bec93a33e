/*
 * One store item inside a PurchasableItems page; all fields are public and are filled by whoever
 * builds it, such as the parser.
 */
package com.galnovio.freshface.client;

public class PurchasableItem {
    public static final int SOURCE_LOCAL = 0;
    public static final int SOURCE_MARKET = 1;

    public int id;
    public float rating;
    public String name;
    public String version;
    public int download;
    public int price;
    public String screenshotUrl;
    public int type;
    public int categoryId;
    public int source;
    public String packageId;

    public boolean purchased;
}
