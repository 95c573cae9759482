/*
 * Keeps one ProcessAdapter per integer type in a ConcurrentHashMap; registering a type replaces
 * any earlier adapter and calls initStart on the new one, while unregistering only removes the
 * mapping.
 */
package com.transsion.oxygenbus.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceAddressController {
    Map<Integer, ProcessAdapter<?>> adapterMap = new ConcurrentHashMap<>();

    public void registerAdapter(int type, ProcessAdapter<?> adapter) {
        adapterMap.put(type, adapter);
        adapter.initStart();
    }

    public ProcessAdapter<?> getAdapter(int type){
        return adapterMap.get(type);
    }

    public void unRegisterAdapter(int type){
        adapterMap.remove(type);
    }
}
