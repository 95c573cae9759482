/*
 * Turns request timeouts and reported errors into error results for client callbacks, all on one
 * worker looper named "err_message". A timeout is a delayed message keyed by the callback hash
 * code. If removeTimeOutMessage does not cancel it before the delay ends, the handler turns it
 * into a postError call. postError logs the text, wraps it as transfer data with action type 110
 * and queues it on the same handler. The handler then hands it to the bridge's callback controller
 * as an event.
 */
package com.transsion.aiservice.oxygenbus.error;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.transsion.aiservice.common.WorkerHandler;
import com.transsion.aiservice.common.utils.AiLog;
import com.transsion.aiservice.oxygenbus.core.OxyGenBridge;
import com.transsion.aiservice.oxygenbus.core.ResultDataManager;
import com.transsion.aiservice.oxygenbus.core.channel.BaseEvent;
import com.transsion.aiservice.oxygenbus.core.trans.CommonTransData;
import com.transsion.aiservice.oxygenbus.datacover.OxyGenDataPackage;

public class ExceptionManager {
    private static final String TAG = "ExceptionManager";
    private static volatile ExceptionManager sInstance = null;
    private final ErrHandler errHandler;

    class TimeoutException{

    }
    /**
     * A zero delay schedules nothing. Any pending timeout for the same hash code is dropped first,
     * so only the newest deadline can fire.
     */
    public void setRequestTimeOut(int hashCode, Long timeOver){
        if(timeOver != 0){
            // the callback hash code is the message "what" so the timeout can be cancelled later
            Message message = errHandler.obtainMessage(hashCode, new TimeoutException());
            if(errHandler.hasMessages(hashCode)){
                errHandler.removeMessages(hashCode);
            }
            errHandler.sendMessageDelayed(message,timeOver);
        }
    }
    /**
     * Call this once the reply has arrived, so the pending delayed message never becomes a
     * time-out error.
     */
    public void removeTimeOutMessage(int hashCode){
        if(errHandler.hasMessages(hashCode)){
            errHandler.removeMessages(hashCode);
        }
    }

    /**
     * Both kinds of message run here on the err_message looper, so errors reach callbacks one at a
     * time and off the caller's thread.
     */
    class ErrHandler extends Handler{
        ErrHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if(msg.obj instanceof TimeoutException){
                // The message's what is the callback hash code set in setRequestTimeOut, so the
                // error goes back to the callback that armed the timeout. The error data comes
                // back through this method on a later pass.
                ExceptionManager.getInstance().postError("",1, msg.what,"request time out");
            }else if(msg.obj instanceof CommonTransData){
                CommonTransData transData = (CommonTransData) msg.obj;
                // The event type is the action type that getErrTransData stamped, 110 for every
                // error posted here.
                OxyGenBridge.getInstance().getCallBackController().onEvent(transData.getServiceType(),BaseEvent.create(transData.getActionType(),transData));
            }
            super.handleMessage(msg);
        }
    }
    /**
     * Double-checked locking: volatile on sInstance makes other threads see a fully built
     * instance.
     */
    public static ExceptionManager getInstance(){
        if(sInstance == null){
            synchronized (ExceptionManager.class){
                if(sInstance == null){
                    sInstance = new ExceptionManager();
                }
            }
        }
        return sInstance;
    }
    private ExceptionManager(){
        errHandler = new ErrHandler(WorkerHandler.getInstance().createLooper("err_message"));
    }
    public void postError(CommonTransData ex, Exception e) {
        // Only the exception's message text is forwarded, not its type or stack.
        postError(ex,e.getMessage());
    }
    public void postError(CommonTransData ex, String message) {
        postError(ex.getClientPackageName(),ex.getServiceType(),ex.getCallbackHashCode(),message);
    }
    public void postError(String clientPackageName, int serviceType, int callbackHashCode, String message) {
        AiLog.e(TAG, message);
        CommonTransData result = getErrTransData(clientPackageName,serviceType, callbackHashCode, message);
        Message msg = errHandler.obtainMessage();
        msg.obj = result;
        // Sent with no delay, so errors are handled in the order they are posted.
        errHandler.sendMessage(msg);
    }
    @NonNull
    private CommonTransData getErrTransData(String clientPackageName, int serviceType, int callbackHashCode, String message) {
        // The message string becomes the result payload. The caller's identity fields are copied
        // on top so the error can be routed back.
        CommonTransData result = ResultDataManager.getResultData(message);
        result.setActionType(110);
        result.setClientPackageName(clientPackageName);
        result.setCallbackHashCode(callbackHashCode);
        result.setServiceType(serviceType);
        return result;
    }

    /**
     * Static and independent of the handler: it only builds a package with a null first argument,
     * the error text and result code 202.
     */
    public static OxyGenDataPackage getErrorDataPackage(String errMsg) {
        return OxyGenDataPackage.create(null,errMsg).setResultCode(202);
    }
}
