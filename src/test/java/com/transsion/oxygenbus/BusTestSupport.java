/*
 * Fixtures shared by the bus tests. EchoService publishes one function per result kind (raw JSON,
 * text, Bundle, binder, null, void) under module "echo", and can push change notifications.
 * startWithAiService and serve take the host's part: they route the AI service bind and the client
 * service bind, idling the main looper so queued bind work runs. Recorder captures each callback
 * result as a Received snapshot that tests poll with a timeout.
 */
package com.transsion.oxygenbus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;

import com.transsion.kolun.aiservice.AiServiceStandIn;
import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.OxyGenCallBack;
import com.transsion.oxygenbus.core.ann.OxyGenFunction;
import com.transsion.oxygenbus.core.ann.OxyGenService;
import com.transsion.oxygenbus.core.channel.remote.ClientRemoteService;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.oxygenbus.core.trans.CommonTransData;
import com.transsion.oxygenbus.service.PluginServiceImpl;

import org.robolectric.Robolectric;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The service that the bus tests publish, the host's part, and a callback that records what reaches it. */
public final class BusTestSupport {
    /**
     * One fixed binder, so tests can check that a binder returned through the bus is the same
     * object.
     */
    public static final IBinder BINDER = new Binder();
    /**
     * Names of invoked functions in call order. It is static and nothing here clears it, so it is
     * shared across tests in the same run.
     */
    public static final BlockingQueue<String> CALLS = new LinkedBlockingQueue<>();

    @OxyGenService(name = "echo", type = 1)
    public static class EchoService extends PluginServiceImpl {
        /**
         * The type 2 function takes the raw JSON string, while the type 1 functions below receive
         * a CommonTransData.
         */
        @OxyGenFunction(name = "json", type = 2)
        public String json(String json) {
            CALLS.add("json");
            return json;
        }

        @OxyGenFunction(name = "param", type = 1)
        public String param(CommonTransData data) {
            CALLS.add("param");
            return "echo:" + data.getParam();
        }

        @OxyGenFunction(name = "bundle", type = 1)
        public Bundle bundle(CommonTransData data) {
            Bundle bundle = new Bundle();
            bundle.putString("param", data.getParam());
            return bundle;
        }

        @OxyGenFunction(name = "binder", type = 1)
        public IBinder binder(CommonTransData data) {
            return BINDER;
        }

        @OxyGenFunction(name = "nothing", type = 1)
        public String nothing(CommonTransData data) {
            // Returns null, so tests can see how the bus reports an empty result.
            return null;
        }

        @OxyGenFunction(name = "ping", type = 1)
        public void ping(CommonTransData data) {
            CALLS.add("ping:" + data.getParam());
        }

        /**
         * Notifies listeners of echo/funName, carrying json as the JSON result.
         */
        public void change(String funName, String json) {
            CommonResultTransData result = CommonResultTransData.get();
            result.setJsonResult(json);
            notifyDataChange(new NotifyBuilder().setModuleName("echo").setFunName(funName)
                    .setCommonResultTransData(result));
        }
    }

    /** The host's part: the AI service's bind, and the system's call of ClientRemoteService.onBind. */
    public static AiServiceStandIn startWithAiService(Application application) {
        AiServiceStandIn aiService = new AiServiceStandIn(application);
        // Binding to the AI service component now yields a CrossProcess wrapper, so the bus
        // reaches it through Proxy and Parcels as it would another process.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(
                CommonConstant.AI_SERVICE_PACKAGE, CommonConstant.AI_SERVICE), new AiServiceStandIn.CrossProcess(aiService));
        OxyGenBus.initApplication(application);
        // Runs the bind work that initApplication queued on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return aiService;
    }

    public static void serve(Application application, AiServiceStandIn aiService, String module) {
        Intent bind = aiService.clientServiceIntent(application.getPackageName());
        // Creates ClientRemoteService the way the system would and takes its binder from onBind,
        // then makes binds to the intent's component return that binder.
        IBinder client = Robolectric.buildService(ClientRemoteService.class, bind).create().get().onBind(bind);
        shadowOf(application).setComponentNameAndServiceForBindService(bind.getComponent(), client);
        // The AI service must accept serving this module for this package.
        assertTrue(aiService.serve(module, application.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the bus's message thread has run what was posted to it before. */
    public static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs plain posts in order, so once this one runs, everything posted earlier
        // has run.
        OxyGenThread.getMsgHandler().post(done::countDown);
        // Waits at most five seconds.
        done.await(5, TimeUnit.SECONDS);
    }

    public static CommonTransData data(int serviceType, String funName, String param) {
        // Request to module "echo" with the given service type, function name and param.
        return OxyGenBus.Builder.create().setServiceType(serviceType).setServiceName("echo")
                .setFunName(funName).setParam(param).build();
    }

    /** What one result held when it arrived; the bus may recycle the object afterwards. */
    public record Received(int action, String json, Parcelable parcelable, IBinder binder, String target,
                           String thread) {
    }

    public static class Recorder implements OxyGenCallBack {
        private final BlockingQueue<Received> received = new LinkedBlockingQueue<>();

        @Override
        public void call(CommonResultTransData event) {
            // Also records the delivering thread's name, so tests can check which thread called
            // back.
            received.add(new Received(event.getActionType(), event.getJsonResult(), event.getParcelableData(),
                    event.getBinder(), event.getRegisterTarget(), Thread.currentThread().getName()));
        }

        public Received next() throws InterruptedException {
            // Waits up to five seconds and returns null on timeout.
            return received.poll(5, TimeUnit.SECONDS);
        }

        public Received none() throws InterruptedException {
            // Short wait used to show that nothing arrives: null means no result came within 300
            // ms.
            return received.poll(300, TimeUnit.MILLISECONDS);
        }
    }

    private BusTestSupport() {
    }
}
