package com.transsion.aiservice.common.ability;

/**
 * The receiver must cast data according to the action, since no payload type is fixed.
 */
public interface OxyGenServiceBroadcastInterface {
    /**
     * 定义服务间广播
     * @param action 广播命令字
     * @param data 广播内容，需根据action动态转换
     */
    void onReceive(String action, Object data);
}
