/*
 * Parsed personality, holding tag names and tag weights in two separate lists.
 */
package com.galnovio.freshface.client;

import java.util.ArrayList;
import java.util.List;

public class Personality {
    public List<String> tagNames = new ArrayList<String>();
    public List<Float> tagWeights = new ArrayList<Float>();
}
