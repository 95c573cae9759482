/*
 * Hands out three named worker Handlers, for client calls, messages and bus events, each created
 * lazily through WorkerHandler and replaced when its thread has died. Each getter uses a
 * double-checked lock on the class, and isAlive decides both checks.
 */
package com.transsion.aiservice.oxygenbus;

import android.os.Handler;
import android.os.Looper;

import com.transsion.common.WorkerHandler;

public class OxyGenThread {
  /**
   * Volatile so that a handler assigned inside the lock is seen by threads that read it outside
   * the lock.
   */
  private static volatile Handler sMessageHandler;
  private static volatile Handler sClientHandler;
  private static volatile Handler sEventBusHandler;



  public static Handler getsClientHandler() {
    // Checked again under the lock so that two callers racing on a dead or null handler create
    // only one replacement.
    if(!isAlive(sClientHandler)){
      synchronized (OxyGenThread.class){
        if(!isAlive(sClientHandler)){
          sClientHandler = WorkerHandler.getInstance().createHandler("ai_service_client");
        }
      }

    }
    return sClientHandler;
  }

  public static Handler getMsgHandler() {

    if(!isAlive(sMessageHandler)){
      synchronized (OxyGenThread.class){
        if(!isAlive(sMessageHandler)){
          sMessageHandler = WorkerHandler.getInstance().createHandler("ai_service_msg");
        }
      }

    }

    return sMessageHandler;
  }

  public static Handler getEventBusHandler() {
    if(!isAlive(sEventBusHandler)){
      synchronized (OxyGenThread.class){
        if(!isAlive(sEventBusHandler)){
          sEventBusHandler = WorkerHandler.getInstance().createHandler("ai_service_busEvent");
        }
      }

    }
    return sEventBusHandler;
  }

  /**
   * False for a null handler, looper or thread; otherwise it returns Thread.isAlive of the
   * looper's thread.
   */
  private static boolean isAlive(Handler handler){
    if(handler==null){
      return false;
    }else {
      Looper looper = handler.getLooper();
      if(looper==null){
        return false;
      }else {
        Thread thread = looper.getThread();
        if(thread==null){
          return false;
        }else {
          return  thread.isAlive();
        }
      }
    }
  }
  
}
