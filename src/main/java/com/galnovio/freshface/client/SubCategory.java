/*
 * A Category with no added fields, built by parseSubCategories for item queries.
 */
package com.galnovio.freshface.client;

/**
 * 子目录类
 * 
 */
public class SubCategory extends Category {
    private static final long serialVersionUID = 1888494412342364227L;
}
