/*
 * Keeps an in-process registry of plugin services and the methods they expose, and runs requests
 * against them by reflection. register builds one LocalHandler per registration name, creates the
 * service object once, and maps each method alias to a MethodPackage. getRequestHandler later
 * finds a handler by the request's service name and checks the function name against the aliases.
 * LocalHandler.invoke converts the request params to the registered type, then either notifies the
 * service of an observer change or calls the method. All handlers share one LocalChannel, and one
 * LocalCallBackTasker serves the whole process.
 */
package com.transsion.aiservice.oxygenbus.core.channel.local;

import com.transsion.aiservice.common.utils.AiLog;
import com.transsion.aiservice.oxygenbus.core.ProcessAdapter;
import com.transsion.aiservice.oxygenbus.core.RequestHandler;
import com.transsion.aiservice.oxygenbus.core.ResultDataManager;
import com.transsion.aiservice.oxygenbus.core.channel.CallBackTasker;
import com.transsion.aiservice.oxygenbus.core.trans.BaseTransData;
import com.transsion.aiservice.oxygenbus.core.trans.CommonTransData;
import com.transsion.aiservice.oxygenbus.datacover.DataParserManager;
import com.transsion.aiservice.oxygenbus.datacover.OxyGenDataPackage;
import com.transsion.aiservice.oxygenbus.service.PluginServiceImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalServiceProcess implements ProcessAdapter<LocalServiceProcess.LocalHandler, WaiterHandler> {

    /**
     * The single channel and callback tasker shared by every handler this process creates.
     */
    LocalChannel channel = new LocalChannel();
    LocalCallBackTasker localCallBackTasker = new LocalCallBackTasker();

    @Override
    public void initStart() {

    }

    @Override
    public void register(String register, WaiterHandler waiterHandler) {
        // A WaiterHandler already returned to the pool has no class and no method name, so it is
        // skipped.
        if (waiterHandler.isRelease()) {
            return;
        }
        // The registration name is the same key that getRequestHandler and isSupportModule use, so
        // it must equal the service name in requests for the handler to be found.
        LocalHandler localHandler = localHandlerMap.get(register);
        if (localHandler == null) {
            localHandler = new LocalHandler();
            localHandler.setChannel(channel);
            localHandlerMap.put(register, localHandler);
        }
        try {
            Class<?> clazz = waiterHandler.getServiceClass();
            if (clazz != null) {
                Method method = null;
                // The service method must be public and take exactly one OxyGenDataPackage;
                // otherwise NoSuchMethodException is logged and no alias is added, though the
                // handler stays in the map.
                method = clazz.getMethod(waiterHandler.getMethodName(), OxyGenDataPackage.class);
                // The service instance is created once per handler and reused. The class needs an
                // accessible no-arg constructor and must be a PluginServiceImpl; without one no
                // alias is added.
                if (localHandler.serverObj == null) {
                    localHandler.serverObj = (PluginServiceImpl) clazz.newInstance();
                    localHandler.serverObj.onConnect();
                }
                // A later registration with the same alias replaces the earlier method package.
                localHandler.addMethod(waiterHandler.getMethodAlias()
                        , new MethodPackage(method, waiterHandler.getFunctionParamType(), waiterHandler.isOneWay()));
            } else {
                AiLog.w(TAG, "not find Service class in classLoader");
            }
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
            AiLog.w(TAG, "err:" + e);
        }
    }

    @Override
    public RequestHandler getRequestHandler(BaseTransData baseTransData) {
        LocalHandler localHandler = localHandlerMap.get(baseTransData.getServiceName());
        // When the service is unknown or lacks the named alias, this falls back to find, which
        // returns null here.
        if (localHandler == null || !localHandler.have(baseTransData.getFunctionName())) {
            localHandler = find(baseTransData);
        }
        return localHandler;
    }

    @Override
    public LocalHandler find(BaseTransData address) {
        return null;
    }

    @Override
    public void sendCallBack(Object callBack) {

    }

    @Override
    public void unRegister(String address) {
        // free clears the service and aliases before removal, so a request that already holds this
        // handler finds no method and returns null.
        LocalHandler handler = localHandlerMap.get(address);
        if (handler != null) {
            handler.free();
        }
        localHandlerMap.remove(address);
    }

    public static class LocalHandler implements RequestHandler {
        private PluginServiceImpl serverObj;
        private LocalChannel channel;
        // keyed by method alias
        private final Map<String, MethodPackage> functions = new ConcurrentHashMap<>();

        public void addMethod(String alias, MethodPackage method) {
            functions.put(alias, method);
        }

        @Override
        public LocalChannel getChannel() {
            return channel;
        }

        @Override
        public int getFunctionType() {
            return -67108864;
        }

        public void setChannel(LocalChannel channel) {
            this.channel = channel;
        }

        /**
         * Checks the key against method aliases, not Java method names.
         */
        public boolean have(String methodName) {
            return functions.containsKey(methodName);
        }

        public void free() {
            serverObj = null;
            functions.clear();
        }


        @Override
        public Object invoke(String function, Object o) {
            return handleInvoke(function, o);
        }

        private Object handleInvoke(String function, Object o) {
            Object result = null;
            // An unknown alias, or a handler that unRegister freed, returns null without touching
            // the data.
            MethodPackage methodPackage = functions.get(function);
            // The service is read once, so a free during this call cannot null it between the
            // check and the call.
            PluginServiceImpl service = serverObj;
            if (methodPackage != null && service != null) {
                CommonTransData commonTransData;
                if (o instanceof CommonTransData) {
                    commonTransData = (CommonTransData) o;
                } else {
                    commonTransData = ResultDataManager.getResultData(o);
                }
                // Params are parsed and released on both paths, even for observer changes that
                // do not use them or a method that throws.
                OxyGenDataPackage paramsObj = getParamInTransData(methodPackage, commonTransData);
                try {
                    // action types 101 and 102 change observers instead of calling the method
                    if (commonTransData.getActionType() == 101
                            || commonTransData.getActionType() == 102) {
                        service.onObserverChange(commonTransData);
                    } else {
                        result = methodPackage.method.invoke(service, paramsObj);
                    }
                    // A one-way method reports ONE_WAY whatever it returned; if the call throws,
                    // this step is skipped and the result stays null.
                    if (methodPackage.isOneWay) {
                        result = ReturnState.ONE_WAY;
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    AiLog.w(TAG, "err:" + e);
                } finally {
                    paramsObj.release();
                }
            }
            return result;
        }

        // format request params
        private OxyGenDataPackage getParamInTransData(MethodPackage methodPackage, CommonTransData commonTransData) {
            Object paramsObj = DataParserManager.getInstance().cover(commonTransData, methodPackage.getFunctionParamType());
            return OxyGenDataPackage.create(commonTransData, paramsObj);
        }


    }

    /**
     * Holds a registered method, the type its params are converted to, and whether its return
     * value is replaced by ONE_WAY.
     */
    private static class MethodPackage {
        private final Type mFunctionParamType;
        private Method method;
        private boolean isOneWay = false;

        public MethodPackage(Method method, Type functionParamType, boolean isOneWay) {
            this.method = method;
            this.mFunctionParamType = functionParamType;
            this.isOneWay = isOneWay;
        }

        public Type getFunctionParamType() {
            return mFunctionParamType;
        }

        public Method getMethod() {
            return method;
        }

        public void setMethod(Method method) {
            this.method = method;
        }
    }

    @Override
    public String getAddress(BaseTransData baseTransData) {
        // Example: service "asr" and function "start" give the address "asr_start".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(baseTransData.getServiceName()).append("_")
                .append(baseTransData.getFunctionName());
        return stringBuilder.toString();
    }

    @Override
    public boolean isSupportModule(String moduleName) {
        // A module is supported when a handler was registered under that name and has not since
        // been unregistered.
        return localHandlerMap.containsKey(moduleName);
    }


    private final Map<String, LocalHandler> localHandlerMap = new ConcurrentHashMap<>(10);
    private static final String TAG = "LocalProcess";

    @Override
    public CallBackTasker getCallBackTasker() {
        return localCallBackTasker;
    }
}
