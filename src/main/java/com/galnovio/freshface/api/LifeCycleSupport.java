/*
 * Contract with a single method, onDestory, that callers invoke on an implementer.
 */
package com.galnovio.freshface.api;

public interface LifeCycleSupport {
    public void onDestory();
}
