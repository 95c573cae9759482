/*
 * Gives pooled objects a release() that hands the instance back to the shared ObjectPoolManager
 * pool.
 */
package com.transsion.aiservice.oxygenbus;

import com.transsion.common.ObjectPoolManager;
import com.transsion.common.RecyclerObj;

public abstract class BaseRecyclerObjImpl implements RecyclerObj {

    @Override
    public void release() {
        ObjectPoolManager.getInstance().release(this);
    }
}
