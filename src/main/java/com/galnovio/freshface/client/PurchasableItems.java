/*
 * One page of parsed store items, with the current and total page numbers.
 */
package com.galnovio.freshface.client;

import java.util.ArrayList;
import java.util.List;

public class PurchasableItems {
    public int type;
    public int totalPage;
    public int currentPage;
    public List<PurchasableItem> items = new ArrayList<PurchasableItem>();
}
