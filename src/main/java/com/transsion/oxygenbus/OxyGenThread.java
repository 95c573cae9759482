/*
 * Hands out three lazily created background Handlers, one each for client calls, messages and bus
 * events, each built by WorkerHandler with its own thread name. Each getter uses double-checked
 * locking on the class lock over a volatile field, so concurrent first callers create only one
 * handler, and a handler whose looper thread has died is replaced on the next call.
 */
package com.transsion.oxygenbus;

import android.os.Handler;
import android.os.Looper;

import com.transsion.common.WorkerHandler;

public class OxyGenThread {

    private volatile static Handler sClientHandler;
    private volatile static Handler sMessageHandler;
    private volatile static Handler sEventBusHandler;

    public static Handler getsClientHandler() {
        if (!isAlive(sClientHandler)) {
            synchronized (OxyGenThread.class) {
                if (!isAlive(sClientHandler)) {
                    sClientHandler = WorkerHandler.getInstance().createHandler(
                            "ai_service_client");
                }
            }
        }
        return sClientHandler;
    }

    public static Handler getMsgHandler() {
        if (!isAlive(sMessageHandler)) {
            synchronized (OxyGenThread.class) {
                if (!isAlive(sMessageHandler)) {
                    sMessageHandler = WorkerHandler.getInstance().createHandler(
                            "ai_service_msg");
                }
            }
        }
        return sMessageHandler;
    }

    public static Handler getEventBusHandler() {
        if (!isAlive(sEventBusHandler)) {
            synchronized (OxyGenThread.class) {
                if (!isAlive(sEventBusHandler)) {
                    sEventBusHandler = WorkerHandler.getInstance().createHandler(
                            "ai_service_busEvent");
                }
            }
        }
        return sEventBusHandler;
    }

    /**
     * A handler counts as alive only when it, its looper and the looper's thread all exist and
     * that thread is still running; any false result makes the calling getter create a new
     * handler.
     */
    private static boolean isAlive(Handler handler) {
        if (handler == null) {
            return false;
        }
        Looper looper = handler.getLooper();
        if (looper == null) {
            return false;
        }
        Thread thread = looper.getThread();
        return thread != null && thread.isAlive();
    }
}
