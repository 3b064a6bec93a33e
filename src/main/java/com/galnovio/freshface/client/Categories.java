/*
 * Category list parsed by XMLParser and sorted by name in AHomeClient before delivery.
 */
package com.galnovio.freshface.client;

import java.util.ArrayList;
import java.util.List;

public class Categories {
    public int remoteVersion;
    public int type;

    public List<Category> categories = new ArrayList<Category>();
}
