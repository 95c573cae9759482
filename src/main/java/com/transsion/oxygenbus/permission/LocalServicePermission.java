/*
 * Keeps, for each client package name, the set of modules that client has reported, and answers
 * whether a client may reach a module. reportClient creates the client's entry on first use and
 * adds the module to it. allow lets the AI service package through at once, then looks up the
 * client's set and denies clients that have no entry.
 */
package com.transsion.oxygenbus.permission;

import android.text.TextUtils;

import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.trans.CommonTransData;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * desc : 本地权限校验
 */
public final class LocalServicePermission {

    public static class ModulePermission {
        /**
         * Holds the module names reported for this client. The outer allow passes a module name
         * into allow(funName).
         */
        private final Set<String> mFunPermissionMap;
        private final String mClientPackageName;

        public boolean addModulePermissions(String moduleName) {
            // Null or empty module names are rejected and never stored.
            if (TextUtils.isEmpty(moduleName)) {
                return false;
            }

            // The set absorbs a duplicate module, yet the method still returns true.
            mFunPermissionMap.add(moduleName);
            return true;
        }

        public ModulePermission(String clientPackageName) {
            mFunPermissionMap = new HashSet<>();
            mClientPackageName = clientPackageName;
        }

        public boolean allow(String funName) {
            return mFunPermissionMap.contains(funName);
        }
    }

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

    public void reportClient(String clientPackageName, String module) {
        // The first report for a package creates its entry, and later reports add to the same set.
        ModulePermission modulePermission = mPermissionMap.get(clientPackageName);
        if (modulePermission == null) {
            modulePermission = new ModulePermission(clientPackageName);
            mPermissionMap.put(clientPackageName, modulePermission);
        }
        modulePermission.addModulePermissions(module);
    }

    public boolean allow(CommonTransData baseTransData) {
        return allow(baseTransData.getClientPackageName(), baseTransData.getModule());
    }

    public boolean allow(String clientPackageName, String module) {
        // The AI service package skips the per-module check completely, even when it has reported
        // no modules.
        if (CommonConstant.AI_SERVICE_PACKAGE.equals(clientPackageName)) {
            return true;
        }
        ModulePermission modulePermission = mPermissionMap.get(clientPackageName);
        if (modulePermission != null) {
            return modulePermission.allow(module);
        }

        // A client that never reported any module is denied.
        return false;
    }

}
