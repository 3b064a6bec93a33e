/*
 * Contract for objects that receive an integer instance id from their owner.
 */
package com.galnovio.freshface.api;

public interface MultiInstanceSupport {
    void setInstanceId(int id);
}
