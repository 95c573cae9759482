/*
 * Answers package queries from PackageManager and wraps each answer in a timestamped entry that
 * stays valid for ten minutes. Unless isRefresh is set, a method first looks in a small LRU cache
 * by key. It reuses an entry found there while that entry is still within its validity window, and
 * otherwise queries PackageManager again.
 */
package com.transsion.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.LruCache;

public class PackageHelperInterfaceImpl implements PackageHelperInterface {

    /**
     * Holds at most five entries; keys are evicted least recently used first.
     */
    LruCache<String, PackageInfo> resultLruCache = new LruCache<>(5);

    /**
     * 表示app存在并且开启
     *
     * @param isRefresh 是否自动刷新包信息
     */
    public boolean isAppExistAndEnabled(Context ctx, String pkgName, boolean isRefresh) {
        // Null or empty names give false without touching PackageManager.
        if (pkgName == null || "".equals(pkgName)) return false;

        PackageInfo packageInfo = null;
        String key = "isEnable_" + pkgName;
        if (!isRefresh) packageInfo = getPackageInfo(key);

        // Runs on refresh, on a cache miss, or when the cached entry is ten minutes old or more.
        if (packageInfo == null || !packageInfo.isValidity()) {
            ApplicationInfo appInfo = null;
            try {
                // A missing package throws NameNotFoundException and leaves appInfo null; a missing
                // or disabled app gives false.
                if (ctx.getPackageManager().getPackageInfo(pkgName, 0) != null)
                    appInfo = ctx.getPackageManager().getApplicationInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                AiServiceLog.w("PackageHelperInterfaceImpl", "isAppExistAndEnabled" + e);
            }
            packageInfo = new PackageInfo();
            packageInfo.setBoolResult(appInfo != null && appInfo.enabled);
        }
        return packageInfo.getBoolResult();
    }

    /**
     *  签名是否与系统签名一致
     */
    public boolean isSystemSign(Context ctx, String pkgName, boolean isRefresh) {
        if (pkgName == null || "".equals(pkgName)) return false;
        PackageInfo packageInfo = null;
        if (!isRefresh) packageInfo = getPackageInfo("isEnable_" + pkgName);
        if (packageInfo == null || !packageInfo.isValidity()) {
            packageInfo = new PackageInfo();
            // Checking against the framework package "android" gives SIGNATURE_MATCH only when
            // both packages are signed with matching certificates; any other outcome, including an
            // unknown package, gives false.
            packageInfo.setBoolResult(ctx.getPackageManager().checkSignatures(pkgName, "android") == PackageManager.SIGNATURE_MATCH);
        }
        return packageInfo.getBoolResult();
    }

    @Override
    public boolean isSystemSign(Context ctx, boolean isRefresh) {
        // Checks the calling app's own package.
        return isSystemSign(ctx, ctx.getPackageName(), isRefresh);
    }

    public PackageInfo getPackageInfo(String key) {
        return resultLruCache.get(key);
    }

    private static class PackageInfo {
        /**
         * This is 600000 ms: an entry made at time t is valid while now - t < 600000, so at
         * exactly t + 600000 it is stale.
         */
        private final static long validityTime = 1000 * 60 * 10L; // 有效期 10分钟
        private long createTime = 0;
        private String mStringResult;
        private boolean mBoolResult;

        public PackageInfo() {
            this.createTime = System.currentTimeMillis();
        }

        public String getStringResult() {
            return mStringResult;
        }

        public void setStringResult(String result) {
            this.mStringResult = result;
        }

        public long getCreateTime() {
            return createTime;
        }

        /**
         * Moving createTime moves the validity window with it.
         */
        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public boolean isValidity() {
            return System.currentTimeMillis() - createTime < validityTime;
        }

        public boolean getBoolResult() {
            return mBoolResult;
        }

        public void setBoolResult(boolean result) {
            this.mBoolResult = result;
        }
    }
}
