/*
 * Parsed reply to a purchase: credit, discount and deduction figures, plus item ids and URLs.
 */
package com.galnovio.freshface.client;

import java.util.ArrayList;
import java.util.List;

public class PurchaseResult {
    public float credit;
    public float discount;
    public float deduction;
    public List<Integer> itemIds = new ArrayList<Integer>();
    public List<String> itemUrls = new ArrayList<String>();
}
