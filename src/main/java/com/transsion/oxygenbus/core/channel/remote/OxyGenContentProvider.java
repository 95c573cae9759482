package com.transsion.oxygenbus.core.channel.remote;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.transsion.common.AiServiceLog;

/**
 * 通过ContentProvider对外提供本应用的客户端binder, 无需绑定服务
 * authority: 包名 + ".oxygenbus"
 */
public class OxyGenContentProvider extends ContentProvider {
    /**
     * Method name and Bundle key are shared by call and Helper, and both sides must use the same
     * strings.
     */
    private static final String METHOD_GET_CLIENT_BINDER = "getClientBinder";
    private static final String KEY_BINDER = "binder";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_GET_CLIENT_BINDER.equals(method)) {
            // Any other method name gets null, which Helper reports as a null binder.
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putBinder(KEY_BINDER, ClientOxyGenAidlInterfaceImpl.get());
        return bundle;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public static class Helper {
        /**
         * 获取指定包名应用的客户端binder, 没有对应Provider时返回null
         */
        public static IBinder getClientBinder(Context context, String packageName) {
            try {
                Bundle bundle = context.getContentResolver()
                        .call(Uri.parse("content://" + packageName + ".oxygenbus"), METHOD_GET_CLIENT_BINDER, null, null);
                return bundle == null ? null : bundle.getBinder(KEY_BINDER);
            } catch (Exception e) {
                AiServiceLog.w("OxyGenContentProvider", "getClientBinder err:" + e);
                return null;
            }
        }
    }
}
