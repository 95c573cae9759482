package com.transsion.oxygenbus.core;

import com.transsion.oxygenbus.core.trans.CommonResultTransData;

/**
 * Callback that receives a CommonResultTransData result event.
 */
public interface OxyGenCallBack {
    void call(CommonResultTransData event);
}
