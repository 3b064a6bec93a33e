/*
 * Holds one parsed subcategory listing: its type, remote version, parent category id and
 * subcategories in document order.
 */
package com.galnovio.freshface.client;

import java.util.ArrayList;
import java.util.List;

/**
 * 子目录类
 * 
 */
public class SubCategories {
    public int type;
    public int remoteVersion;
    public int categoryId;
    public List<SubCategory> subCategories = new ArrayList<SubCategory>();
}
