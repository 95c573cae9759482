/*
 * Keeps the caller side of bus requests: callbacks waiting for one reply, and listeners registered
 * for a module and function. request and register tag the outgoing data with the callback's
 * identity hash, store the callback, and hand the data to requestInWorker. requestInWorker runs
 * the bridge call on the message thread and feeds error results back into response. response finds
 * the waiting callback by that hash, or falls back to the thread-local callback. Broadcast results
 * go through onBroadcast to the listeners under the "module_fun" key, each delivered on the
 * event-bus looper through a pooled ObserverMessage.
 */
package com.transsion.oxygenbus.core.channel.remote;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.transsion.common.AiServiceLog;
import com.transsion.common.ObjectPoolManager;
import com.transsion.common.RecyclerObj;
import com.transsion.oxygenbus.OxyGenThread;
import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.OxyGenBridge;
import com.transsion.oxygenbus.core.OxyGenCallBack;
import com.transsion.oxygenbus.core.ResultDataManager;
import com.transsion.oxygenbus.core.trans.BaseTransData;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocalEventManager {
    /**
     * Created lazily by getInstance with double-checked locking; volatile so another thread
     * reading it sees a fully constructed instance.
     */
    private static volatile LocalEventManager sInstance;
    /**
     * Callbacks awaiting a single reply, keyed by identity hash. response removes an entry when it
     * delivers it, so a callback fires at most once through this map.
     */
    private final Map<Integer, OxyGenCallBack> mCallBackMap = new ConcurrentHashMap<>(10);
    /**
     * Registered listeners per "module_fun" key. The sets are copy-on-write, so onBroadcast can
     * iterate one while register adds to it without taking mSetLock.
     */
    private final Map<String, Set<OxyGenCallBack>> mListenerMap = new ConcurrentHashMap<>(5);
    /**
     * Per-thread fallback for response when the data is not flagged as a callback request or its
     * hash is not in mCallBackMap. The blocking request sets it before sending.
     */
    private final static ThreadLocal<OxyGenCallBack> CURRENT_CALL_BACK = new ThreadLocal<>();
    private final int CALL_BACK_OBSERVER = 101;
    /**
     * Runs observer deliveries on the event-bus looper, so broadcast listeners are called off the
     * thread that received the result, in the order onBroadcast queued them.
     */
    private final Handler messageHandler = new Handler(OxyGenThread.getEventBusHandler().getLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                // Deliver first, then release. release clears both fields and returns the object
                // to the pool, so the reverse order would call a null callback.
                case CALL_BACK_OBSERVER:
                    ((ObserverMessage) msg.obj).sendMsg();
                    ((ObserverMessage) msg.obj).release();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public static LocalEventManager getInstance() {
        if (sInstance == null) {
            synchronized (LocalEventManager.class) {
                if (sInstance == null) {
                    sInstance = new LocalEventManager();
                }
            }
        }
        return sInstance;
    }

    private LocalEventManager() {
    }

    public void request(BaseTransData baseTransData, OxyGenCallBack oxyGenCallBack) {
        // Keyed by identity, not equals/hashCode, so two equal callback objects get separate
        // entries. The same hash travels in the data and comes back in the result, which removes
        // the entry.
        int hashCode = System.identityHashCode(oxyGenCallBack);
        baseTransData.setCallBackHashCode(hashCode);
        mCallBackMap.put(hashCode, oxyGenCallBack);
        requestInWorker(baseTransData);
    }

    /**
     * The request goes out only when the last listener for "module_fun" leaves, with the listener's
     * hash like register, so a remote module gets it as a callback request.
     */
    public void unRegister(BaseTransData baseTransData,OxyGenCallBack oxyGenCallBack){
        baseTransData.setActionType(CommonConstant.ACTION_TYPE_UNREGISTER);
        baseTransData.setCallBackHashCode(System.identityHashCode(oxyGenCallBack));
        String identifier = getRegisterIdentification(baseTransData.getModule(), baseTransData.getFunName());
        Set<OxyGenCallBack> listeners = mListenerMap.get(identifier);
        if (listeners != null) {
            // Removal and the emptiness check happen together under mSetLock, the lock onBroadcast
            // holds while queuing deliveries. A callback that was never registered leaves the set
            // unchanged, and the request still goes out if the set is already empty.
            synchronized (mSetLock) {
                listeners.remove(oxyGenCallBack);
                if (listeners.isEmpty()) {
                    requestInWorker(baseTransData);
                }
            }
        }
    }

    public void requestInWorker(final BaseTransData baseTransData) {
        // The bridge call runs as a task on the message handler thread, so the caller never blocks
        // here and the result is handled inside that task.
        OxyGenThread.getMsgHandler().post(() -> {
            Object result = OxyGenBridge.getInstance().request(baseTransData);
            boolean handle = false;
            int errCallBackId = baseTransData.getCallBackHashCode();
            // Nothing to deliver. For example, RemoteChannel returns null for one-way and
            // asynchronous calls, whose replies arrive later through response.
            if (result == null) {
                return;
            } else if (result instanceof CommonResultTransData) {
                if (((CommonResultTransData) result).getActionType() == CommonConstant.ACTION_TYPE_ERR) {
                    ((CommonResultTransData) result).setCallBackHashCode(errCallBackId);
                    response((CommonResultTransData) result);
                    handle = true;
                }
            }
            // Any other non-null result, such as a synchronous reply, is treated as unknown and
            // thrown on the message thread.
            if (!handle) {
                throw new RuntimeException("unknown Data return :" + result);
            }
        });
    }

    public void register(BaseTransData baseTransData, OxyGenCallBack listener) {
        // The register action, which RemoteEventManager.requestBridge routes to register.
        baseTransData.setActionType(CommonConstant.ACTION_TYPE_REGISTER);
        int hashCode = System.identityHashCode(listener);
        baseTransData.setCallBackHashCode(hashCode);
        String identifier = getRegisterIdentification(baseTransData.getModule(), baseTransData.getFunName());
        // computeIfAbsent creates the set once per key. A listener added twice is stored once, but
        // the register request is sent on every call, unlike unRegister, which sends only when the
        // set empties.
        Set<OxyGenCallBack> listeners = mListenerMap.computeIfAbsent(identifier, key -> new CopyOnWriteArraySet<>());
        listeners.add(listener);
        requestInWorker(baseTransData);
    }

    @NonNull
    public CommonResultTransData getErrResultData(String msg) {
        CommonResultTransData commonResultTransData = ResultDataManager.getResultData(msg);
        // ACTION_TYPE_ERR marks an error result. requestInWorker delivers it, and response throws it
        // when no listener exists.
        commonResultTransData.setActionType(CommonConstant.ACTION_TYPE_ERR);
        return commonResultTransData;
    }

    /**
     * Routing: ACTION_TYPE_RESPONSE_IN_REGISTER fans out to registered listeners. Otherwise the
     * callback map is tried when flagged, then the thread-local. With no listener, an error result
     * is thrown and anything else is dropped.
     */
    public void response(CommonResultTransData data) {
        OxyGenCallBack listener = null;
        if (data.getActionType() == CommonConstant.ACTION_TYPE_RESPONSE_IN_REGISTER) {
            onBroadcast(data);
            return;
        }else {
            if (data.isCallBackRequest()) {
                listener = mCallBackMap.remove(data.getCallBackHashCode());
            }
            if (listener == null) {
                listener = CURRENT_CALL_BACK.get();
            }
            if (listener == null) {
                if(data.getActionType()==CommonConstant.ACTION_TYPE_ERR){
                    throw new RuntimeException(data.getJsonResult());
                }
            }else {
                listener.call(data);
                // Cleared after any delivery, even when the listener came from the map, so a later
                // response on this thread cannot reuse a stale fallback.
                CURRENT_CALL_BACK.remove();
            }
        }
    }

    public void onBroadcast(CommonResultTransData data) {
        // Results with an empty register target are ignored. The target is looked up as a
        // "module_fun" key in mListenerMap.
        if (!TextUtils.isEmpty(data.getRegisterTarget())) {
            try {
                Set<OxyGenCallBack> listeners = mListenerMap.get(data.getRegisterTarget());
                if (listeners != null) {
                    synchronized (mSetLock) {
                        for (OxyGenCallBack call : listeners) {
                            if (call != null) {
                                // Each listener gets its own pooled ObserverMessage, but all of
                                // them point at the same data object.
                                Message message = messageHandler.obtainMessage();
                                message.what = CALL_BACK_OBSERVER;
                                ObserverMessage observerMessage = ObjectPoolManager.getInstance()
                                        .acquire(ObserverMessage.class)
                                        .setData(call, data);
                                message.obj = observerMessage;
                                messageHandler.sendMessage(message);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AiServiceLog.w("LocalEventManager", "onBroadcast err:" + e);
            }

        }
    }
    /**
     * Blocks for at most 5000 ms. On timeout the return is null; interruption propagates to the
     * caller. Either way this thread's fallback and the callback's entry are cleared.
     */
    public CommonResultTransData request(BaseTransData data) throws InterruptedException {
        // SyncCallBack.call counts the latch down. The callback is both stored under its hash and
        // set as this thread's fallback, so response can find it either way.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        SyncCallBack syncCallBack = new SyncCallBack(countDownLatch);
        CURRENT_CALL_BACK.set(syncCallBack);
        try {
            request(data,syncCallBack);
            countDownLatch.await(CommonConstant.WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
        } finally {
            CURRENT_CALL_BACK.remove();
            mCallBackMap.remove(System.identityHashCode(syncCallBack));
        }
        return syncCallBack.mResultTransData;
    }
    /**
     * Stores the result and releases the waiting thread. With a null latch, only the result is
     * stored.
     */
    public static class SyncCallBack implements OxyGenCallBack{
        private CommonResultTransData mResultTransData;
        private CountDownLatch mCountDownLatch;
        private SyncCallBack(CountDownLatch countDownLatch){
            mCountDownLatch = countDownLatch;
        }
        @Override
        public void call(CommonResultTransData data) {
            // Stored before countDown, so the thread released from await reads this result.
            mResultTransData = data;
            if(mCountDownLatch!=null){
                mCountDownLatch.countDown();
            }
        }
    }
    /**
     * Taken by unRegister and onBroadcast; register does not take it.
     */
    private final Object mSetLock = new Object();

    /**
     * Fans out along the same path as a broadcast response, without the action-type check that
     * response makes.
     */
    public void notifyData(CommonResultTransData data) {
        onBroadcast(data);
    }
    /**
     * Module "a" and fun "b" give "a_b". RemoteEventManager builds its keys the same way, so both
     * sides must keep this format. A null module throws NullPointerException from the
     * StringBuilder constructor; a null fun appends "null".
     */
    public static String getRegisterIdentification(String module,String fun){
        return new StringBuilder(module).append("_").append(fun).toString();
    }
    /**
     * Pooled pair of one listener and its data for a single queued delivery. isRelease is true
     * once release has cleared the callback.
     */
    public static class ObserverMessage implements RecyclerObj{
        private OxyGenCallBack callBack;
        private CommonResultTransData resultData;
        private ObserverMessage setData(OxyGenCallBack callBack,CommonResultTransData resultData){
            this.callBack = callBack;
            this.resultData = resultData;
            return this;
        }
        private void sendMsg(){
            callBack.call(resultData);
        }

        @Override
        public boolean isRelease() {
            return callBack==null;
        }

        @Override
        public void release() {
            callBack=null;
            resultData=null;
            ObjectPoolManager.getInstance().release(this);
        }
    }
}
