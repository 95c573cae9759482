/*
 * Lazily creates one shared instance under double-checked locking; request passes the command
 * string to a private lookup and returns its string result.
 */
package com.transsion.oxygenbus.core;

public class BusManager {

    private volatile static BusManager sInstance;

    public static BusManager getInstance() {
        if (sInstance == null) {
            synchronized (BusManager.class) {
                if (sInstance == null) {
                    sInstance = new BusManager();
                }
            }
        }
        return sInstance;
    }

    public String request(String command) {
        return actionFromLruCache(command);
    }

    private String actionFromLruCache(String command) {
        return "";
    }
}
