package com.transsion.oxygenbus.core;

/**
 * Lazy singleton through double-checked locking on a volatile field.
 */
public class BusManager {

    private volatile static BusManager sInstant;

    public static BusManager getInstance() {
        if (sInstant == null) {
            synchronized (BusManager.class) {
                if (sInstant == null) {
                    sInstant = new BusManager();
                }
            }
        }
        return sInstant;
    }

    /**
     * Returns an empty string for every command, never null.
     */
    public String request(String command) {
        return actionFromLruCache(command);
    }

    private String actionFromLruCache(String command) {
        return "";
    }
}
