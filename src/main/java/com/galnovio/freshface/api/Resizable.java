/*
 * Contract for objects told to roll their model size back to a width and height.
 */
package com.galnovio.freshface.api;

public interface Resizable {
    void rollbackModelSize(int newWidth, int newHeight);
}
