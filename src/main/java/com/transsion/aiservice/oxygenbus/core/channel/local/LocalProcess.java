/*
 * Keeps one LocalHandler per module name, holding a reflectively created service object and a
 * table from method alias to reflected method. register loads the named class, looks up a public
 * method that takes a String or a CommonTransData according to the param type, and adds it under
 * its alias. getRequestHandler returns the module's handler only when it knows the function. When
 * a call comes in, the handler converts the argument to the method's parameter type, invokes the
 * method on the shared object, and logs reflection failures.
 */
package com.transsion.aiservice.oxygenbus.core.channel.local;

import android.os.Parcelable;

import com.transsion.aiservice.common.Utils;
import com.transsion.aiservice.common.utils.AiLog;
import com.transsion.aiservice.oxygenbus.core.GsonTask;
import com.transsion.aiservice.oxygenbus.core.ProcessAdapter;
import com.transsion.aiservice.oxygenbus.core.RequestHandler;
import com.transsion.aiservice.oxygenbus.core.ResultDataManager;
import com.transsion.aiservice.oxygenbus.core.trans.BaseTransData;
import com.transsion.aiservice.oxygenbus.core.trans.CommonTransData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process channel. Targets are resolved by reflection, and every registered module keeps its
 * handler until unRegister. For an unknown module getRequestHandler falls back to find(), which
 * returns null here.
 */
public class LocalProcess implements ProcessAdapter<LocalProcess.LocalHandler>{

    private final static String TAG = "LocalProcess";
    /**
     * Entries are created by register and removed by unRegister.
     */
    private final Map<String,LocalHandler> localHandlerMap = new ConcurrentHashMap<>();
    /**
     * All handlers share this single LocalChannel.
     */
    LocalChannel channel = new LocalChannel();
    @Override
    public void initStart() {

    }

    @Override
    public void register(String module_name,WaiterHandler handler) {
        // A released WaiterHandler is ignored, and no handler is created for it.
        if(handler.isRelease()){
            return;
        }
        LocalHandler localHandler = localHandlerMap.get(module_name);
        if(localHandler == null){
            localHandler = new LocalHandler();
            localHandler.setChannel(channel);
            // The handler is stored before class loading, so isSupportModule reports the module
            // even when loading or method lookup then fails.
            localHandlerMap.put(module_name,localHandler);
        }
        try {
            Class<?> localClass = Utils.getCommonClassLoader().loadClass(handler.getmClassName());
            if(localClass != null){
                Method localMethod = null;
                // param type 32: the target method takes a JSON string
                if (handler.getmParamType() == 32) {
                    // getMethod finds only public methods, inherited ones included.
                    localMethod = localClass.getMethod(handler.getMethodName(),String.class);
                }else{
                    localMethod = localClass.getMethod(handler.getMethodName(),CommonTransData.class);
                }
                // One instance per module, created with the no-arg constructor at the first
                // successful registration. Every alias of the module is invoked on this object, and
                // none is added without it.
                if(localHandler.serverObj == null){
                    localHandler.serverObj = localClass.newInstance();
                }
                // Adding an alias that already exists replaces the method stored under it.
                localHandler.addMethod(handler.getMethodAlias(),new MethodPackage(handler.getmParamType(), handler.getFunctionType(),localMethod));
            }
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException | NoSuchMethodException e) {
            AiLog.w(TAG,"err:"+e);
        }
    }

    @Override
    public void register(String module_name,String serverAddress) {
        // serverAddress is a JSON-encoded WaiterHandler, parsed with the shared Gson instance.
        WaiterHandler handler = GsonTask.getGson().fromJson(serverAddress, WaiterHandler.class);
        register(module_name,handler);
    }

    @Override
    public RequestHandler getRequestHandler(BaseTransData transData) {
        LocalProcess.LocalHandler handler = localHandlerMap.get(transData.getModule());
        // A handler that exists but lacks the function is dropped as well, so the caller gets
        // find()'s result instead.
        if(handler == null || !handler.have(transData.getFunName())){
            handler = find(transData);
        }
        return handler;
    }

    @Override
    public LocalProcess.LocalHandler find(BaseTransData serverAddress) {
        return null;
    }

    @Override
    public void unRegister(String target) {
        LocalProcess.LocalHandler handler = localHandlerMap.get(target);
        if(handler != null){
            // free runs before removal, so the object and methods are dropped even if someone else
            // still holds this handler.
            handler.free();
        }
        localHandlerMap.remove(target);
    }

    @Override
    public String getAddress(BaseTransData transData) {
        StringBuilder builder = new StringBuilder();
        // For example, module "cam" and fun "shot" give "cam_shot", the same format
        // OxyGenBusLocalAction uses for its listener keys.
        builder.append(transData.getModule()).append("_").append(transData.getFunName());
        return builder.toString();
    }

    @Override
    public boolean isSupportModule(String module_name) {
        return localHandlerMap.containsKey(module_name);
    }

    public static class LocalHandler implements RequestHandler {
        private Object serverObj;
        private final Map<String,MethodPackage> functions = new ConcurrentHashMap<>();
        private LocalChannel channel;

        public void addMethod(String name,MethodPackage method){
            functions.put(name,method);
        }

        @Override
        public LocalChannel getChannel() {
            return channel;
        }

        @Override
        public int getFunctionType() {
            // Every LocalHandler returns this same constant, whatever function types its methods
            // were registered with.
            return -67108864;
        }

        public void setChannel(LocalChannel channel) {
            this.channel = channel;
        }

        public Object invoke(String method,String jsonParameter) {
            MethodPackage methodPackage = functions.get(method);
            if(methodPackage != null){
                try {
                    // The argument is passed on unchanged. Reflection errors are logged and give
                    // null, as does a void or null-returning method, while an
                    // IllegalArgumentException from a type mismatch is not caught.
                    return methodPackage.getMethod().invoke(serverObj,jsonParameter);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    AiLog.w(TAG,"err:"+e);
                }
            }
            return null;
        }

        public Object invoke(String method, Parcelable parcelable) {
            MethodPackage methodPackage = functions.get(method);
            if(methodPackage != null){
                try {
                    return methodPackage.getMethod().invoke(serverObj,parcelable);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    AiLog.w(TAG,"err:"+e);
                }
            }
            return null;
        }

        public boolean have(String method) {
            return functions.containsKey(method);
        }

        public void free() {
            // Clearing serverObj means a later register on this same handler creates a fresh
            // instance.
            serverObj = null;
            functions.clear();
        }

        @Override
        public Object invoke(String method, Object jsonParameter) {
            // Unlike the typed overloads, this one converts the argument to whatever the target
            // method expects.
            return handleInvoke(method,jsonParameter);
        }

        private Object handleInvoke(String method,Object jsonParameter){
            MethodPackage methodPackage = functions.get(method);
            Object result = null;
            if(methodPackage != null){
                try {
                    if (methodPackage.getmParamType() == 32) {
                        String dataStr = "";
                        // A String is passed as-is, and any other argument is cast to
                        // CommonTransData, so a different type throws ClassCastException, which is
                        // not caught here.
                        if(jsonParameter instanceof String){
                            dataStr = (String) jsonParameter;
                        }else{
                            dataStr = ((CommonTransData)jsonParameter).getJsonData();
                        }
                        result = methodPackage.method.invoke(serverObj,dataStr);
                    }else{
                        CommonTransData transData;
                        if (jsonParameter instanceof CommonTransData) {
                            transData = (CommonTransData) jsonParameter;
                        } else {
                            // A non-CommonTransData argument is turned into a string with
                            // String.valueOf, so null becomes "null", and is then parsed by
                            // ResultDataManager.
                            transData = ResultDataManager.toCommonTransData(String.valueOf(jsonParameter));
                        }
                        result = methodPackage.method.invoke(serverObj,transData);
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    AiLog.w(TAG,"err:"+e);
                }
            }
            return result;
        }
    }

    /**
     * Holds a reflected method together with the param type that decides how handleInvoke adapts
     * the argument.
     */
    private static class MethodPackage{
        private Method method;
        private final int mFunctionType;
        private final int mParamType;

        public MethodPackage (int paramType,int functionType,Method method){
            this.mParamType = paramType;
            this.method = method;
            this.mFunctionType = functionType;
        }

        public int getFunctionType() {
            return mFunctionType;
        }

        public int getmParamType() {
            return mParamType;
        }

        public Method getMethod() {
            return method;
        }

        public void setMethod(Method method) {
            this.method = method;
        }
    }
}
