/*
 * Keeps, for each client package, the set of function names it has been granted, and answers
 * permission checks from it. reportClient grants a name and allow checks one. A client that was
 * never reported, or a name that was not granted, is denied.
 */
package com.transsion.aiservice.oxygenbus.permission;

import android.text.TextUtils;

import com.transsion.aiservice.oxygenbus.core.trans.CommonTransData;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalServicePermission {
    private final Map<String, ModulePermission> mPermissionMap;

    private static LocalServicePermission sInstance;

    public static LocalServicePermission getInstance() {
        if (sInstance == null) {
            synchronized (LocalServicePermission.class) {
                if (sInstance == null) {
                    sInstance = new LocalServicePermission();
                }
            }
        }
        return sInstance;
    }

    public LocalServicePermission() {
        mPermissionMap = new ConcurrentHashMap<>();
    }

    /**
     * The client's entry is created on first report. An empty function name still creates the
     * entry but grants nothing, and a repeated name changes nothing because the names are kept in
     * a set.
     */
    public void reportClient(String client, String functionName) {
        ModulePermission modulePermission = mPermissionMap.get(client);
        if (modulePermission == null) {
            modulePermission = new ModulePermission(client);
            mPermissionMap.put(client, modulePermission);
        }
        modulePermission.addModulePermissions(functionName);
    }

    public boolean allow(CommonTransData baseTransData) {
        // The check pairs the sender's package with the service name carried in the transfer data.
        return allow(baseTransData.getClientPackageName(), baseTransData.getServiceName());
    }

    public boolean allow(String client, String function) {
        ModulePermission modulePermission = mPermissionMap.get(client);
        return modulePermission != null && modulePermission.allow(function);
    }

    public static class ModulePermission {
        private final String mClientPackageName;
        private final Set<String> mFunPermissionMap;

        public ModulePermission(String clientPackageName) {
            this.mFunPermissionMap = new HashSet<>();
            this.mClientPackageName = clientPackageName;
        }

        /**
         * Returns false for null or empty names and true otherwise, including for a name that is
         * already present.
         */
        public boolean addModulePermissions(String moduleName) {
            if (TextUtils.isEmpty(moduleName)) {
                return false;
            }
            mFunPermissionMap.add(moduleName);
            return true;
        }

        public boolean allow(String funName) {
            return mFunPermissionMap.contains(funName);
        }

    }
}
