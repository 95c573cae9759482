package com.transsion.oxygenbus.core;

import android.app.Application;
import android.os.Build;

public class ProcessUtils {
    /**
     * 判断当前应用的进程是否是主进程。
     *
     * @param context 上下文
     * @return 是否是主进程
     */
    public static boolean isMainProcess(Application context) {
        try {
            // A null context, or an SDK below P (before Application.getProcessName existed),
            // counts as the main process.
            if (null == context || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return true;
            }
            return context.getPackageName().equals(Application.getProcessName());
        } catch (Exception e) {
            //ignore
        }
        // Reached only when an exception is thrown; that counts as not the main process.
        return false;
    }
}
