/*
 * Abstract carrier for a call between modules. Subclasses supply the target module and function,
 * the service and transfer types, a callback hash code and an action type. Pooling hooks come from
 * RecyclerObj.
 */
package com.transsion.oxygenbus.core.trans;

import com.transsion.common.RecyclerObj;

/**
 * 模块内部数据交换载体
 */
public abstract class BaseTransData implements RecyclerObj {

    public abstract int getServiceType();

    public abstract int getTransType();

    public abstract String getModule();

    public abstract String getFunName();

    public abstract void setCallBackHashCode(int hashCode);

    public abstract int getCallBackHashCode();

    public abstract boolean isCallBackRequest();

    public abstract int getActionType();

    public abstract void setActionType(int actionType);

    public String getRemotePackageName() {
        // Neither subclass shown overrides this, so the package name is always null at this level.
        return null;
    }

}
