/*
 * Provides a lazily created singleton and a static check of whether a package is signed with the
 * same certificate as the system UI package.
 */
package com.transsion.aiservice.oxygenbus;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageHelper {

  private static final String TAG = "PackageHelper";
  private static volatile PackageHelper sInstance;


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


  public static boolean isSystemSign(Context context, String packName) {
    PackageManager pm = context.getPackageManager();
    // Compares the named package's signatures with those of com.android.systemui; only an exact
    // match counts, so an unknown package gives false.
    int result = pm.checkSignatures(packName, "com.android.systemui");
    return result == PackageManager.SIGNATURE_MATCH;
  }


}
