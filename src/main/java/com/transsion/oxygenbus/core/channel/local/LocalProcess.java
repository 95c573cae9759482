/*
 * Keeps an in-process registry mapping a module name to a LocalHandler, which holds one instance
 * of a service class and its callable methods keyed by alias. register loads the class through
 * Utils.getCommonClassLoader and picks the method by its declared parameter: String for the JSON
 * type, CommonTransData otherwise. It creates the instance once per module and stores the method
 * under its alias. getRequestHandler resolves a request's module and function to a handler, which
 * LocalChannel invokes by reflection. unRegister frees a module's handler and drops it from the
 * map.
 */
package com.transsion.oxygenbus.core.channel.local;

import android.os.Parcelable;

import com.transsion.common.AiServiceLog;
import com.transsion.common.Utils;
import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.GsonTask;
import com.transsion.oxygenbus.core.ProcessAdapter;
import com.transsion.oxygenbus.core.RequestHandler;
import com.transsion.oxygenbus.core.ResultDataManager;
import com.transsion.oxygenbus.core.trans.BaseTransData;
import com.transsion.oxygenbus.core.trans.CommonTransData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalProcess implements ProcessAdapter<LocalProcess.LocalHandler> {
    private static final String TAG = "LocalProcess";
    /**
     * One channel object shared by every handler this process creates.
     */
    LocalChannel channel = new LocalChannel();

    /**
     * Module name to handler; ConcurrentHashMap lets register, unRegister and lookups run without
     * extra locking.
     */
    private final Map<String, LocalHandler> localHandlerMap = new ConcurrentHashMap<>();

    @Override
    public void initStart() {

    }

    @Override
    public void register(String name, WaiterHandler serverAddress) {
        // A WaiterHandler with both className and methodName empty has gone back to the pool, so
        // it is ignored.
        if (serverAddress.isRelease()){
            return;
        }
        // The handler is put in the map before the class is loaded, so the module counts as
        // supported by isSupportModule even if loading or method lookup then fails.
        LocalHandler localHandler = localHandlerMap.get(name);
        if (localHandler == null) {
            localHandler = new LocalHandler();
            localHandler.setChannel(channel);
            localHandlerMap.put(name, localHandler);
        }
        try {
            Class<?> clazz = Utils.getCommonClassLoader().loadClass(serverAddress.getClassName());
            if (clazz != null) {
                Method method = null;
                // JSON类型的方法接收JSON字符串，其余接收CommonTransData
                if(CommonConstant.TYPE_JSON == serverAddress.getType()){
                    method = clazz.getMethod(serverAddress.getMethodName(), String.class);
                }else{
                    method = clazz.getMethod(serverAddress.getMethodName(), CommonTransData.class);
                }
                // Only the first registration for a module creates the instance; every later
                // method of that module is invoked on this same object.
                if (localHandler.serverObj == null) {
                    localHandler.serverObj = clazz.newInstance();
                }
                // Keyed by alias rather than the Java method name; registering the same alias
                // again replaces the earlier method.
                localHandler.addMethod(serverAddress.getMethodAlias(),new MethodPackage(serverAddress.getType(),method));
            }
        } catch (IllegalAccessException |InstantiationException | ClassNotFoundException | NoSuchMethodException e) {
            // Failures are only logged, leaving the module's handler in place without this method.
            AiServiceLog.w(TAG, "err:" + e);
        }
    }

    @Override
    public void register(String name, String serverAddress) {
        WaiterHandler waiterHandler = GsonTask.getGson().fromJson(serverAddress,WaiterHandler.class);
        register(name,waiterHandler);
    }

    @Override
    public RequestHandler getRequestHandler(BaseTransData baseTransData) {
        LocalHandler localHandler = localHandlerMap.get(baseTransData.getModule());
        if (localHandler == null || !localHandler.have(baseTransData.getFunName())) {
            localHandler = find(baseTransData);
        }
        return localHandler;
    }

    @Override
    public LocalHandler find(BaseTransData serverAddress) {
        return null;
    }

    @Override
    public void unRegister(String name) {
        LocalHandler handler = localHandlerMap.get(name);
        if (handler != null) {
            handler.free();
        }
        localHandlerMap.remove(name);
    }

    @Override
    public String getAddress(BaseTransData baseTransData) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(baseTransData.getModule()).append("_").append(baseTransData.getFunName());
        return stringBuilder.toString();
    }

    @Override
    public boolean isSupportModule(String moduleName) {
        return localHandlerMap.containsKey(moduleName);
    }

    /**
     * Holds one service instance plus its methods keyed by alias; handlers made by register all
     * share the process's LocalChannel.
     */
    public static class LocalHandler implements RequestHandler {
        private Object serverObj;
        private LocalChannel channel;

        private final Map<String, MethodPackage> functions = new ConcurrentHashMap<>();

        public LocalHandler() {

        }

        public void addMethod(String methodName, MethodPackage method) {
            functions.put(methodName, method);
        }

        @Override
        public LocalChannel getChannel() {
            return channel;
        }

        public void setChannel(LocalChannel channel) {
            this.channel = channel;
        }

        /**
         * Calls the aliased method with the String as is, without the null-instance check or
         * argument conversion done by handleInvoke; an unknown alias or a reflection error gives
         * null.
         */
        public Object invoke(String methodName, String data) {
            MethodPackage methodPackage = functions.get(methodName);
            if (methodPackage != null) {
                try {
                    return methodPackage.getMethod().invoke(serverObj, data);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    AiServiceLog.w(TAG, "err:" + e);
                    return null;
                }
            }
            return null;
        }

        /**
         * Same as the String overload but passes a Parcelable unchanged; an unknown alias or a
         * reflection error gives null.
         */
        public Object invoke(String methodName, Parcelable parcelable) {
            MethodPackage methodPackage = functions.get(methodName);
            if (methodPackage != null) {
                try {
                    return methodPackage.getMethod().invoke(serverObj, parcelable);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    AiServiceLog.w(TAG, "err:" + e);
                    return null;
                }
            }
            return null;
        }

        public boolean have(String methodName) {
            return functions.containsKey(methodName);
        }

        /**
         * After this the handler holds no instance and no methods, so every invoke path returns
         * null.
         */
        public void free() {
            serverObj = null;
            functions.clear();
        }

        /**
         * RequestHandler entry point used by LocalChannel; all conversion happens in handleInvoke.
         */
        @Override
        public Object invoke(String methodName, Object data) {
            return handleInvoke(methodName, data);
        }

        /**
         * Converts the data to the parameter kind recorded at registration. JSON methods get a
         * String, taken directly or from CommonTransData.getJsonData. Other methods get a
         * CommonTransData, taken directly or built by ResultDataManager.toCommonTransData from
         * String.valueOf(data).
         */
        private Object handleInvoke(String methodName, Object data) {
            MethodPackage methodPackage = functions.get(methodName);
            // Read once: unRegister may free the handler while this call runs.
            Object server = serverObj;
            if (methodPackage != null && server != null) {
                try {
                    if(methodPackage.getParamType() == CommonConstant.TYPE_JSON){
                        String msg = "";
                        if(data instanceof String){
                            msg = (String)data;
                        }else{
                            // Data that is not a String must be a CommonTransData here; the catch
                            // below covers only reflection errors.
                            msg = ((CommonTransData)data).getJsonData();
                        }
                        return methodPackage.method.invoke(server,msg);
                    }else{
                        CommonTransData commonTransData;
                        if(data instanceof CommonTransData){
                            commonTransData = (CommonTransData)data;
                        }else{
                            // For example, a null data value becomes the string "null" before
                            // conversion.
                            commonTransData = ResultDataManager.toCommonTransData(String.valueOf(data));
                        }
                        return methodPackage.method.invoke(server,commonTransData);
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    AiServiceLog.w(TAG, "err:" + e.getMessage());
                    return null;
                }
            }
            return null;
        }
    }

    /**
     * Pairs a resolved Method with the registration type that tells handleInvoke how to convert
     * the argument.
     */
    private static class MethodPackage{
        private Method method;
        private int paramType;

        public MethodPackage(int paramType,Method method) {
            this.paramType = paramType;
            this.method = method;
        }

        public int getParamType() {
            return paramType;
        }

        public void setParamType(int paramType) {
            this.paramType = paramType;
        }

        public Method getMethod() {
            return method;
        }

        public void setMethod(Method method) {
            this.method = method;
        }
    }
}
