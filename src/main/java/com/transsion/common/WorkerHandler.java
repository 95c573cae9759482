/*
 * Singleton that owns one background HandlerThread, which runs posted tasks in order. post checks
 * whether the current handler's thread is still alive; if it is not, post builds a fresh thread
 * named standWorker under a lock, so a dead worker is replaced on the next post. Worker threads
 * log uncaught exceptions through the shared handler.
 */
package com.transsion.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 独立的handler管理
 * 1. 只能拥有一个工作线程
 * 2. 线程不存活时，下次post自动重建线程
 */
public final class WorkerHandler {
    private final String TAG = "WorkerHandler";
    private static volatile WorkerHandler sInstance;

    private final Thread.UncaughtExceptionHandler sDefaultExceptionHandler = (t, e) -> {
        e.printStackTrace();
        AiServiceLog.w(TAG, "catch exception from " + e.getMessage());
    };

    public static WorkerHandler getInstance() {
        if (sInstance == null) {
            synchronized (WorkerHandler.class) {
                if (sInstance == null) {
                    sInstance = new WorkerHandler();
                }
            }
        }
        return sInstance;
    }

    volatile Handler handler;

    public void post(final Runnable runnable) {
        if (!isAlive()) {
            synchronized (this) {
                if (!isAlive()) {
                    // The second check inside the lock keeps two racing posts from starting two
                    // threads.
                    handler = createHandler("standWorker");
                }
            }
        }
        handler.post(runnable);
    }

    /**
     * 线程是否存活中
     *
     * @return true 线程存在且存活; false 线程不存在或处于停止状态
     */
    private boolean isAlive() {
        if (handler == null) return false;
        Looper looper = handler.getLooper();
        if (looper == null) return false;
        Thread thread = looper.getThread();
        if (thread == null || !thread.isAlive()) {
            return false;
        }
        return true;
    }

    /**
     * 仅仅用于创建 工作handler
     */
    public Handler createHandler(String name) {
        HandlerThread thread = getHandlerThread(name);
        // getLooper blocks until the new thread has prepared its looper, so the handler is ready
        // on return.
        return new Handler(thread.getLooper());
    }

    public HandlerThread getHandlerThread(String name) {
        HandlerThread workerThread = new HandlerThread(name, 5);
        workerThread.setUncaughtExceptionHandler(sDefaultExceptionHandler);
        workerThread.start();
        return workerThread;
    }
}
