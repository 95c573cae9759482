/*
 * Routes bus requests to OxyGenBridge and sends the results back to callers. A one-shot request
 * stores its callback in a map keyed by the callback's identity hash, and that hash travels inside
 * the transData. response() removes the callback from the map when the result comes back.
 * Registrations keep a listener set under a "module_fun" key, and each broadcast result is queued
 * once per listener onto the event-bus looper in a pooled ObserverMessage. Bridge calls run on the
 * message-handler thread, while the blocking request() waits on a latch-backed SyncCallBack that
 * it also puts in a per-thread fallback slot.
 */
package com.transsion.aiservice.oxygenbus.core.callback;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.transsion.common.ObjectPoolManager;
import com.transsion.common.RecyclerObj;
import com.transsion.common.AiServiceLog;
import com.transsion.aiservice.oxygenbus.OxyGenThread;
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

public class OxyGenBusLocalAction implements OxyGenCallBackManager.OxyGenActionCall{

    /**
     * volatile is needed for the double-checked locking in getInstance, so that a thread skipping
     * the lock never sees a partly built instance.
     */
    private static volatile OxyGenBusLocalAction sInstance;
    /**
     * Pending one-shot callbacks keyed by System.identityHashCode; response() removes an entry on
     * delivery, and the blocking request removes its own entry in finally.
     */
    private final Map<Integer,OxyGenCallBack> mCallBackMap;
    /**
     * Keys come from getRegisterIdentification, e.g. module "cam" and fun "shot" give "cam_shot";
     * each value is a CopyOnWriteArraySet of listeners.
     */
    private final Map<String,Set<OxyGenCallBack>> mListenerMap;
    /**
     * Per-thread fallback for response(); a callback set here is found only if response() runs on
     * the same thread that set it.
     */
    private static final ThreadLocal<OxyGenCallBack> CURRENT_CALL_BACK = new ThreadLocal<>();
    private final int CALL_BACK_OBSERVER = 101;
    /**
     * Listener callbacks are delivered on the event-bus looper, one message per listener, so they
     * don't run on the thread that handled the broadcast.
     */
    private final Handler MESSAGE_HANDLER = new Handler(OxyGenThread.getEventBusHandler().getLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            if(msg.what == CALL_BACK_OBSERVER){
                ObserverMessage message = (ObserverMessage)msg.obj;
                // sendMsg must come before release, because release nulls the callback and data
                // and hands the object back to the pool.
                message.sendMsg();
                message.release();
            }
            super.handleMessage(msg);
        }
    };
    public static OxyGenBusLocalAction getInstance(){
        if(sInstance == null){
            // The class lock is taken only while the instance is still null, so after startup
            // getInstance is a plain volatile read.
            synchronized (OxyGenBusLocalAction.class){
                if(sInstance == null){
                    sInstance = new OxyGenBusLocalAction();
                }
            }
        }
        return sInstance;
    }
    private OxyGenBusLocalAction(){
        mCallBackMap = new ConcurrentHashMap<>(10);
        mListenerMap = new ConcurrentHashMap<>(5);
    }

    /**
     * Callbacks are keyed by identity hash, so two callbacks that are equal() still get separate
     * entries. The entry is removed when its result is delivered.
     */
    public void request(BaseTransData transData, OxyGenCallBack callBack) {
        // put replaces any earlier entry with the same identity hash.
        int hashCode = System.identityHashCode(callBack);
        transData.setCallBackHashCode(hashCode);
        mCallBackMap.put(hashCode, callBack);
        requestInWorker(transData);
    }

    /**
     * The body is empty, so a doAction call has no effect on this object.
     */
    @Override
    public void doAction(CommonResultTransData result) {

    }

    private final Object mSetLock = new Object();
    public void unRegister(BaseTransData transData,OxyGenCallBack callBack){
        // The action type is written to the caller's transData before the listener check, even
        // when no unregister request ends up being sent.
        transData.setActionType(CommonConstant.ACTION_TYPE_UNREGISTER);
        String registerIdentification = getRegisterIdentification(transData.getModule(), transData.getFunName());
        Set<OxyGenCallBack> callBackSet = mListenerMap.get(registerIdentification);
        // If nothing was ever registered for this module_fun, nothing is sent. The unregister
        // request goes out only when the last listener leaves, and the empty set stays in the map.
        if(callBackSet != null){
            // onBroadcast holds mSetLock while it iterates, so removing the listener and checking
            // the size happen as one step with respect to it.
            synchronized (mSetLock){
                callBackSet.remove(callBack);
                if(callBackSet.size() == 0){
                    requestInWorker(transData);
                }
            }
        }
    }

    /**
     * Runs on the message handler thread. A null result is dropped silently. A
     * CommonResultTransData with type ACTION_TYPE_ERR (the type getErrResultData sets) gets the
     * caller's callback hash restored and goes to response(). Any other non-null result throws on
     * that thread.
     */
    public void requestInWorker(BaseTransData transData) {
        OxyGenThread.getMsgHandler().post(() -> {
            // The bridge call runs synchronously on the message-handler thread, and its return
            // value decides what happens next.
            Object result = OxyGenBridge.getInstance().request(transData);
            int errCallBackId = transData.getCallBackHashCode();
            boolean haveCallBack = false;
            if(result == null){
                return;
            }else{
                if(result instanceof CommonResultTransData && ((CommonResultTransData)result).getActionType() == CommonConstant.ACTION_TYPE_ERR){
                    ((CommonResultTransData)result).setCallBackHashCode(errCallBackId);
                    response((CommonResultTransData)result);
                    haveCallBack = true;
                }
            }
            if(!haveCallBack){
                throw new RuntimeException("unknown Data return :"+result);
            }
        });
    }

    public void register(BaseTransData transData, OxyGenCallBack callBack){
        transData.setActionType(CommonConstant.ACTION_TYPE_REGISTER);
        int hashCode = System.identityHashCode(callBack);
        transData.setCallBackHashCode(hashCode);
        String registerIdentification = getRegisterIdentification(transData.getModule(), transData.getFunName());
        // The listener is added before the request is posted, so any broadcast handled after the
        // register request is sent already finds it. Adding a callback that is already present
        // changes nothing, but the register request is still sent again.
        Set<OxyGenCallBack> callBackSet = mListenerMap.computeIfAbsent(registerIdentification, key -> new CopyOnWriteArraySet<>());
        callBackSet.add(callBack);
        requestInWorker(transData);
    }

    @NonNull
    public CommonResultTransData getErrResultData(String errContent) {
        CommonResultTransData commonResultTransData = ResultDataManager.getResultData(errContent);
        // ACTION_TYPE_ERR is what requestInWorker forwards and what response() throws on when no
        // callback is found.
        commonResultTransData.setActionType(CommonConstant.ACTION_TYPE_ERR);
        return commonResultTransData;
    }

    /**
     * ACTION_TYPE_RESPONSE_IN_REGISTER goes to listeners. For other types the hash lookup is used
     * only when isCallBackRequest() holds, with the thread-local as fallback. An unclaimed error
     * result throws with its JSON; other unclaimed results are dropped.
     */
    public void response(CommonResultTransData resultData) {
        OxyGenCallBack callBack = null;
        if(resultData.getActionType() == CommonConstant.ACTION_TYPE_RESPONSE_IN_REGISTER){
            // Results that answer a registration go to every listener of their target instead of
            // to a one-shot callback.
            onBroadcast(resultData);
        }else{
            if(resultData.isCallBackRequest()){
                // Removing the entry instead of reading it means a callback fires at most once
                // through the map.
                callBack = mCallBackMap.remove(resultData.getCallBackHashCode());
            }
            if(callBack == null)
                callBack = CURRENT_CALL_BACK.get();
            if (callBack == null) {
                // A non-error result with no callback is ignored.
                if(resultData.getActionType() == CommonConstant.ACTION_TYPE_ERR){
                    throw new RuntimeException(resultData.getJsonResult());
                }
            } else {
                callBack.call(resultData);
                // This thread's fallback is cleared after any delivery, even when the callback
                // came from the map.
                CURRENT_CALL_BACK.remove();
            }
        }
    }

    public void onBroadcast(CommonResultTransData data){
        if(!TextUtils.isEmpty(data.getRegisterTarget())){
            try{
                // getRegisterTarget must match the "module_fun" key that register used, or no
                // listener is found.
                Set<OxyGenCallBack> callBackSet = mListenerMap.get(data.getRegisterTarget());
                if(callBackSet != null){
                    synchronized (mSetLock){
                        for (OxyGenCallBack callBack: callBackSet) {
                            if(callBack != null){
                                // Each listener gets its own Message and pooled ObserverMessage,
                                // but all of them share the same data object.
                                Message message = MESSAGE_HANDLER.obtainMessage();
                                message.what = CALL_BACK_OBSERVER;
                                message.obj = ObjectPoolManager.getInstance().acquire(ObserverMessage.class).setData(callBack,data);
                                MESSAGE_HANDLER.sendMessage(message);
                            }
                        }
                    }
                }
            }catch (Exception e){
                AiServiceLog.w("LocalEventManager","onBroadcast err:"+e);
            }

        }
    }

    /**
     * The result holder for the blocking request: it stores the delivered result and then releases
     * the latch.
     */
    public static class SyncCallBack implements OxyGenCallBack {
        private final CountDownLatch mCountDownLatch;
        /**
         * The blocking request reads this after await returns. When countDown ran first, the latch
         * makes the write visible to that read.
         */
        private CommonResultTransData mResultTransData;

        private SyncCallBack(CountDownLatch countDownLatch) {
            mCountDownLatch = countDownLatch;
        }

        @Override
        public void call(CommonResultTransData commonTransData) {
            mResultTransData = commonTransData;
            if (mCountDownLatch != null) {
                mCountDownLatch.countDown();
            }
        }
    }

    /**
     * Blocking variant. It waits at most 5000 ms and ignores await's return value, so a timeout
     * returns null. Interruption propagates to the caller. Either way this thread's fallback and
     * the callback's entry are cleared.
     */
    public CommonResultTransData request(BaseTransData transData) throws InterruptedException {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        SyncCallBack syncCallBack = new SyncCallBack(countDownLatch);
        // The fallback is set before sending, so a response() on this thread can still reach the
        // callback if the hash lookup misses.
        CURRENT_CALL_BACK.set(syncCallBack);
        try {
            request(transData, syncCallBack);
            countDownLatch.await(CommonConstant.WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
        } finally {
            CURRENT_CALL_BACK.remove();
            // This removal matters after a timeout, when response() never removed the entry
            // itself.
            mCallBackMap.remove(System.identityHashCode(syncCallBack));
        }
        return syncCallBack.mResultTransData;
    }

    public void notifyData(CommonResultTransData commonResultTransData) {
        // Unlike response(), this skips the action-type check and broadcasts directly.
        onBroadcast(commonResultTransData);
    }

    public static String getRegisterIdentification(String module, String fun) {
        // For example, ("asr", "start") gives "asr_start". A null module throws
        // NullPointerException in the StringBuilder constructor, while a null fun becomes the text
        // "null".
        StringBuilder builder = new StringBuilder(module);
        builder.append("_").append(fun);
        return builder.toString();
    }

    /**
     * A pooled carrier that pairs one listener with one result for the event-bus handler.
     */
    public static class ObserverMessage implements RecyclerObj {
        private OxyGenCallBack callBack;
        private CommonResultTransData resultData;

        private ObserverMessage setData(OxyGenCallBack callBack, CommonResultTransData resultData){
            this.callBack = callBack;
            this.resultData = resultData;
            return this;
        }
        private void sendMsg(){
            callBack.call(resultData);
        }

        @Override
        public boolean isRelease() {
            // A freshly made object and a released one both have a null callBack, so both count as
            // released.
            return callBack == null;
        }

        @Override
        public void release() {
            callBack = null;
            resultData = null;
            // The fields are cleared before the object goes back to the pool, so a pooled object
            // keeps no listener or result alive.
            ObjectPoolManager.getInstance().release(this);
        }
    }
}
