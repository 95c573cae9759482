/*
 * Contract for releasable objects: toJson serialises the object with the supplied Gson and then
 * releases it unless it is already released. Without a Gson, toJson gives an empty string.
 */
package com.transsion.common;

import com.google.gson.Gson;

/**
 * 定义该对象是一个 用了即焚 对象
 */
public interface RecyclerObj {

    void release();

    boolean isRelease();

    default Gson getGson() {
        return null;
    }

    default String toJson() {
        if (getGson() == null) {
            return "";
        }
        String s = getGson().toJson(this);
        if (!isRelease()) release();
        return s;
    }
}
