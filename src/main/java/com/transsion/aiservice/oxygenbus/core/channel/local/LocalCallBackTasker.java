/*
 * Delivers results and broadcasts from locally invoked services to the callbacks held in
 * CallBackCache. For onResponse and onErr, a one-off callback is taken from the cache by its hash
 * code, its pending timeout is cancelled, and the result is handed over at once on the calling
 * thread. For onBroadcast, an event is fanned out to every callback registered for the event's
 * target by posting pooled ObserverMessage objects to a handler on the event bus looper. Both
 * paths end in callBackSuccess, which converts the transport data to the callback's result type
 * and wraps it in an OxyGenDataPackage with a result code.
 */
package com.transsion.aiservice.oxygenbus.core.channel.local;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.transsion.aiservice.common.ObjectPoolManager;
import com.transsion.aiservice.common.RecyclerObj;
import com.transsion.aiservice.common.utils.AiLog;
import com.transsion.aiservice.oxygenbus.OxyGenThread;
import com.transsion.aiservice.oxygenbus.core.OxyGenCallBack;
import com.transsion.aiservice.oxygenbus.core.callback.CallBackCache;
import com.transsion.aiservice.oxygenbus.core.channel.CallBackTasker;
import com.transsion.aiservice.oxygenbus.core.trans.CommonTransData;
import com.transsion.aiservice.oxygenbus.datacover.DataParserManager;
import com.transsion.aiservice.oxygenbus.datacover.OxyGenDataPackage;
import com.transsion.aiservice.oxygenbus.error.ExceptionManager;
import com.transsion.aiservice.oxygenbus.service.PluginServiceImpl;

import java.lang.reflect.Type;
import java.util.Map;

public class LocalCallBackTasker implements CallBackTasker<CommonTransData, CommonTransData> {

    @Override
    public void register(CommonTransData data, OxyGenCallBack callBack) {
        CallBackCache.getInstance().register(data, callBack);
    }

    @Override
    public boolean unregister(CommonTransData data, OxyGenCallBack callBack) {
        return CallBackCache.getInstance().unregister(data, callBack);
    }

    @Override
    public void onResponse(CommonTransData commonTransData) {
        OxyGenCallBack callBack = null;
        // Only callback requests look up a cached callback, and the timeout message queued under
        // the same hash code is removed before the callback is fetched.
        if (commonTransData.isCallBackRequest()) {
            ExceptionManager.getInstance().removeTimeOutMessage(commonTransData.getCallbackHashCode());
            callBack = CallBackCache.getInstance().getCallBack(commonTransData.getCallbackHashCode(), true);
        }
        // Any request without a cached callback, including a plain non-callback request, falls
        // back to getFakeCallBack; the reply is dropped and logged only if that is null too.
        if (callBack == null) {
            callBack = getFakeCallBack();
        }
        if (callBack != null) {
            callBackSuccess(commonTransData, callBack);
        }
        if (callBack == null) {
            AiLog.e(TAG, "not find callBack");
        }
    }


    /**
     * Runs on whichever thread calls it: the caller's thread for responses and errors, and the
     * event bus looper for broadcasts.
     */
    private static void callBackSuccess(CommonTransData commonTransData, OxyGenCallBack callBack) {
        if (callBack == null) {
            return;
        }
        AiLog.w("RemoteCallBackTasker", "onResponse end at time:" + System.currentTimeMillis());
        // The result type comes from the callback itself, or else is read from its generic type
        // arguments; if neither yields a type, the callback gets a null result with code 201.
        Type type = callBack.getResultType();
        if (type == null) {
            type = DataParserManager.instanceActualTypeArguments(callBack);
        }
        int resultCode = 201;
        Object object = null;
        // action type 110 carries an exception message instead of a result
        if (commonTransData.getActionType() == 110) {
            resultCode = 202;
            object = String.valueOf(commonTransData.getParams());
        } else if (type != null) {
            object = DataParserManager.getInstance().cover(commonTransData, type);
        }
        // Locking on the callback keeps two deliveries to the same callback, such as a response
        // and a broadcast, from running call at the same time.
        synchronized (callBack) {
            callBack.call(OxyGenDataPackage.create(commonTransData, object)
                    .setResultCode(resultCode));
        }
    }

    @Override
    public void saveCallBack(CommonTransData data, OxyGenCallBack callBack) {
        CallBackCache.getInstance().addCallback(data, callBack);
    }


    @Override
    public void onBroadcast(CommonTransData commonTransData) {
        postBroadcast(commonTransData);
    }

    private final int CALL_BACK_OBSERVER = 101;
    /**
     * The handler is bound to the event bus looper, so broadcast deliveries run there in posting
     * order rather than on the broadcasting thread.
     */
    private final Handler MESSAGE_HANDLER = new Handler(OxyGenThread.getEventBusHandler().getLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // sendMsg must run before release, because release clears the callback and data and
            // returns the message object to the pool for reuse.
            if (msg.what == CALL_BACK_OBSERVER) {
                ((ObserverMessage) msg.obj).sendMsg();
                ((ObserverMessage) msg.obj).release();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onErr(CommonTransData commonTransData) {
        // Errors take the same path as responses; an error sent as action type 110 becomes result
        // code 202 in callBackSuccess.
        onResponse(commonTransData);
    }

    public void postBroadcast(CommonTransData observerData) {
        // Data without a register target is ignored without a log, and exceptions thrown while
        // dispatching are only logged.
        if (!TextUtils.isEmpty(observerData.getRegisterTarget())) {
            try {
                Map<OxyGenCallBack, CommonTransData> callBackMap = CallBackCache.getInstance().getRegisters(observerData.getRegisterTarget());
                if (callBackMap != null) {
                    // Iteration holds the cache's mSetLock, while the callbacks themselves run
                    // later on the handler thread, outside this lock.
                    synchronized (CallBackCache.getInstance().mSetLock) {
                        for (Map.Entry<OxyGenCallBack, CommonTransData> entry : callBackMap.entrySet()) {
                            if (entry.getKey() == null) {
                                continue;
                            }
                            // A callback passes unless the data is live, carries a
                            // PluginServiceImpl tag, and that service rejects the callback's
                            // registration data; a released or untagged broadcast, or a tag of
                            // another type, reaches every observer.
                            boolean isPassed = true;
                            if (!observerData.isRelease() && observerData.getTag() != null) {
                                if (observerData.getTag() instanceof PluginServiceImpl) {
                                    // filter observer
                                    isPassed = filterObserver((PluginServiceImpl) observerData.getTag(), entry.getValue());
                                } else {
                                    AiLog.e("LocalEventManager", "error observerData type" + observerData.getTag());
                                }
                            } else {
                                AiLog.e("LocalEventManager", "observerData or TAG is NUll" + observerData.getTag());
                            }
                            if (isPassed) {
                                // Each passing observer gets its own pooled ObserverMessage, and
                                // all of them point at the same observerData object.
                                Message message = MESSAGE_HANDLER.obtainMessage();
                                message.what = CALL_BACK_OBSERVER;
                                message.obj = ObjectPoolManager.getInstance().acquire(ObserverMessage.class)
                                        .setData(entry.getKey(), observerData);
                                MESSAGE_HANDLER.sendMessage(message);
                            } else {
                                AiLog.d("LocalEventManager", "filterObserver: " + observerData.getTag().toString());
                            }
                        }
                    }
                } else {
                    AiLog.e("LocalEventManager", "this function no observer");
                }
            } catch (Exception e) {
                AiLog.w("LocalEventManager", "onBroadcast err:" + e);
            }
        }
    }


    private boolean filterObserver(PluginServiceImpl pluginService, CommonTransData commonTransData) {
        return pluginService.filterObserver(commonTransData);
    }

    private static final String TAG = "LocalCallBackTasker";


    /**
     * Pooled carrier that pairs one observer callback with one broadcast; postBroadcast acquires
     * it, and the handler hands it back to the pool after delivery.
     */
    public static class ObserverMessage implements RecyclerObj {
        private OxyGenCallBack callBack;
        private CommonTransData resultData;

        private ObserverMessage setData(OxyGenCallBack callBack, CommonTransData resultData) {
            this.callBack = callBack;
            this.resultData = resultData;
            return this;
        }

        private void sendMsg() {
            callBackSuccess(resultData, callBack);
        }

        @Override
        public boolean isRelease() {
            // True once release has cleared the callback, which marks the object as returned to
            // the pool.
            return callBack == null;
        }

        @Override
        public void release() {
            callBack = null;
            resultData = null;
            ObjectPoolManager.getInstance().release(this);
        }

    }

}
