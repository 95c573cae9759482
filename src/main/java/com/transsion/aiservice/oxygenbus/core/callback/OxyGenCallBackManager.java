/*
 * Declares OxyGenActionCall, a one-method contract that passes a CommonResultTransData to an
 * action.
 */
package com.transsion.aiservice.oxygenbus.core.callback;

import com.transsion.oxygenbus.core.trans.CommonResultTransData;

public class OxyGenCallBackManager {
    public interface OxyGenActionCall {
        void doAction(CommonResultTransData data);
    }
}
