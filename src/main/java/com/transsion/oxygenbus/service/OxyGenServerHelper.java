/*
 * Registers a service class on the bus. It reads the class-level OxyGenService annotation to pick
 * the process adapter for the declared type. It then registers one WaiterHandler for each declared
 * method that carries an OxyGenFunction annotation with a non-empty name. It returns false when
 * the class lacks the annotation or no adapter exists for its type, and otherwise returns true
 * even if no method qualified.
 */
package com.transsion.oxygenbus.service;

import android.text.TextUtils;

import com.transsion.common.AiServiceLog;
import com.transsion.oxygenbus.core.OxyGenBridge;
import com.transsion.oxygenbus.core.ProcessAdapter;
import com.transsion.oxygenbus.core.ann.OxyGenFunction;
import com.transsion.oxygenbus.core.ann.OxyGenService;
import com.transsion.oxygenbus.core.channel.local.WaiterHandler;

import java.lang.reflect.Method;

/**
 * desc : 用于服务注册
 */
public class OxyGenServerHelper {

    public static boolean register(Class<? extends BaseService> clz) {
        OxyGenService annotation = clz.getAnnotation(OxyGenService.class);
        if (annotation == null) {
            AiServiceLog.w("OxyGenServerHelper", clz.getName() + ":register err");
            return false;
        }
        //获取进程自身的代理管理
        ProcessAdapter<?> adapter
            = OxyGenBridge.getInstance()
            .getAddressProcess(annotation.type());
        if (adapter == null) {
            return false;
        }

        String name = annotation.name();
        // getDeclaredMethods covers methods declared on the class itself, including non-public
        // ones, but not inherited ones.
        Method[] methods = clz.getDeclaredMethods();
        for (Method method : methods) {
            OxyGenFunction funAnnotation = method.getAnnotation(OxyGenFunction.class);

            if (funAnnotation != null && !TextUtils.isEmpty(funAnnotation.name())) {
                //获取每个方法的注解，进行注册
                adapter.register(name,
                    WaiterHandler.get(clz.getName(),
                        method.getName(), funAnnotation.name(), funAnnotation.type())

                );
            }
        }
        return true;
    }

    public static void test() {

    }

}
