/*
 * Provides a lazily created singleton and a static check of whether a package shares its signing
 * certificates with com.android.systemui.
 */
package com.transsion.oxygenbus;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageHelper {
    private static final String TAG = "PackageHelper";

    private volatile static PackageHelper sInstance;

    public static PackageHelper getInstance() {
        if (sInstance == null) {
            synchronized (PackageHelper.class) {
                if (sInstance == null) {
                    sInstance = new PackageHelper();
                }
            }
        }
        return sInstance;
    }

    public static boolean isSystemSign(Context context, String targetPackage) {
        PackageManager pm = context.getPackageManager();
        // checkSignatures yields SIGNATURE_MATCH only when both packages are installed and their
        // signatures match; every other result, including an unknown package, makes this return
        // false.
        int result = pm.checkSignatures(targetPackage, "com.android.systemui");
        if (PackageManager.SIGNATURE_MATCH == result) {
            return true;
        }
        return false;
    }
}
