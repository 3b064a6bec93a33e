/*
 * Serializable category record; its id is sent as category_id when sub-categories are requested.
 */
package com.galnovio.freshface.client;

import java.io.Serializable;

public class Category implements Serializable {
    private static final long serialVersionUID = -4415318973601658842L;
    public int id;
    public String name;
    public int childCount;
    public int iconVersion;
    public String iconUrl;

    public int type;
}
