/*
 * Registers plugin service classes with the bus through reflection. A class must carry
 * OxyGenService. Each of its declared methods with a non-empty OxyGenFunction name is wrapped by
 * WaiterHandler and registered under the service name. It goes on the link-type-1 adapter, and
 * also on the annotation's declared type when that type differs. isLocalServer answers from that
 * same link-type-1 adapter.
 */
package com.transsion.aiservice.oxygenbus.service;

import android.text.TextUtils;

import com.transsion.aiservice.common.utils.AiLog;
import com.transsion.aiservice.oxygenbus.core.OxyGenBridge;
import com.transsion.aiservice.oxygenbus.core.ProcessAdapter;
import com.transsion.aiservice.oxygenbus.core.ann.OxyGenFunction;
import com.transsion.aiservice.oxygenbus.core.ann.OxyGenService;
import com.transsion.aiservice.oxygenbus.core.channel.local.WaiterHandler;
import com.transsion.aiservice.oxygenbus.datacover.DataParserManager;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class OxyGenServerHelper {
    private static final String TAG = "OxyGenServerHelper";

    /**
     * A class that cannot be loaded through the given loader has its stack trace printed and
     * returns false.
     */
    public static boolean register(String clazzName, ClassLoader classLoader) {
        try {
            AiLog.i(TAG, "load class:" + clazzName);
            Class clazz = classLoader.loadClass(clazzName);
            return register(clazz);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean register(Class<? extends PluginServiceImpl> object) {
        final OxyGenService oxyGenService = object.getAnnotation(OxyGenService.class);
        if (oxyGenService == null) {
            AiLog.w(TAG, object.getName() + ":register err");
            return false;
        }
        // always register locally, then also on the declared link type if it differs
        int type = 1;
        // If the link-type-1 adapter is missing, the declared type is not tried. For example, type
        // 2 registers on adapter 1 and then on adapter 2, while type 1 registers only once.
        if (!registerByType(object, type, oxyGenService.name())) {
            return false;
        }
        if (oxyGenService.type() != type) {
            return registerByType(object, oxyGenService.type(), oxyGenService.name());
        }
        return true;
    }

    /**
     * Returns false only when no adapter exists for the link type. It returns true even when no
     * method qualifies.
     */
    private static boolean registerByType(Class<? extends PluginServiceImpl> object, int linkType, String service) {
        ProcessAdapter adapter = OxyGenBridge.getInstance().getAddressProcess(linkType);
        if (adapter == null) {
            return false;
        }
        // getDeclaredMethods covers private methods but not inherited ones, so annotated methods
        // in a superclass are never registered.
        final Method[] methods = object.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getAnnotation(OxyGenFunction.class) == null
                    || method.getAnnotation(OxyGenFunction.class).name() == null
                    || TextUtils.isEmpty(method.getAnnotation(OxyGenFunction.class).name())) {
                continue;
            }
            final Type type = getParamType(method);
            // The last argument marks methods that return void.
            adapter.register(service, WaiterHandler.get(object, method.getName(),
                    method.getAnnotation(OxyGenFunction.class).name(), type, void.class == method.getReturnType()));
        }
        return true;
    }

    /**
     * Each annotated method needs at least one parameter, since only the first one's generic type
     * is read and converted by DataParserManager.
     */
    private static Type getParamType(Method method) {
        final Type[] genericParameterTypes = method.getGenericParameterTypes();
        return DataParserManager.instanceActualTypeArguments(genericParameterTypes[0]);
    }

    public static boolean isLocalServer(String service) {
        final ProcessAdapter local = OxyGenBridge.getInstance().getAddressProcess(1);
        return local.isSupportModule(service);
    }
}
