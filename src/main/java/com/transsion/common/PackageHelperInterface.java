/*
 * Declares checks that an app is installed and enabled, or that a package is signed like the
 * platform.
 */
package com.transsion.common;

import android.content.Context;

public interface PackageHelperInterface {
    boolean isAppExistAndEnabled(Context context, String pkgName, boolean isRefresh);

    boolean isSystemSign(Context context, String packageName, boolean isRefresh);

    boolean isSystemSign(Context context, boolean isRefresh);
}
