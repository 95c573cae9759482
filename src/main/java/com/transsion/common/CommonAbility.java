/*
 * Static lookups of shared service interfaces in ObjectBridge, keyed by interface type; each
 * returns what was registered for that type, or null. Class initialisation, which the first getter
 * call triggers, registers the package helper implementation.
 */
package com.transsion.common;

public final class CommonAbility {

    static {
        ObjectBridge.register(PackageHelperInterface.class, new PackageHelperInterfaceImpl());
    }

    public static FastKvInterface getStoreInterface() {
        return ObjectBridge.get(FastKvInterface.class);
    }


    public static IAiServiceCoreStub getAICoreStub() {
        return ObjectBridge.get(IAiServiceCoreStub.class);
    }

    public static IServiceSecurity getSecurityManager() {
        return ObjectBridge.get(IServiceSecurity.class);
    }

    public static PackageHelperInterface getPackageHelper() {
        return ObjectBridge.get(PackageHelperInterface.class);
    }

    public static DebugProxyInterface getDebugProxy() {
        return ObjectBridge.get(DebugProxyInterface.class);
    }
}
