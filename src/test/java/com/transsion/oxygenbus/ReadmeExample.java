package com.transsion.oxygenbus;

import android.app.Application;

import com.transsion.kolun.aiservice.AiServiceStandIn;
import com.transsion.oxygenbus.core.OxyGenBridge;
import com.transsion.oxygenbus.core.ann.OxyGenFunction;
import com.transsion.oxygenbus.core.ann.OxyGenService;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.oxygenbus.core.trans.CommonTransData;
import com.transsion.oxygenbus.service.BaseService;
import com.transsion.oxygenbus.service.OxyGenServerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The README's example: publish a service, call it in this process and once through the AI service. */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @OxyGenService(name = "greeter", type = 1)
    public static class Greeter implements BaseService {
        @OxyGenFunction(name = "hello", type = 1)
        public String hello(CommonTransData data) {
            return "hello, " + data.getParam();
        }
    }

    private static CommonTransData hello(int serviceType, String who) {
        return OxyGenBus.Builder.create().setServiceType(serviceType).setServiceName("greeter")
                .setFunName("hello").setParam(who).build();
    }

    @Test
    public void run() throws Exception {
        // The host: Robolectric's application, with the AI service stand-in to bind; starts the bus
        Application application = RuntimeEnvironment.getApplication();
        AiServiceStandIn aiService = BusTestSupport.startWithAiService(application);

        OxyGenServerHelper.register(Greeter.class);
        System.out.println("sync:     " + OxyGenBridge.getInstance().request(hello(1, "sync")));
        CountDownLatch called = new CountDownLatch(1);
        OxyGenBus.request(hello(1, "callback"), result -> {
            System.out.println("callback: " + result.getJsonResult());
            called.countDown();
        });
        called.await(5, TimeUnit.SECONDS);
        System.out.println("blocking: " + OxyGenBus.request(String.class, hello(1, "blocking")).getJsonResult());

        // The AI service binds this app as the one serving "greeter"; a type-2 call goes through it
        BusTestSupport.serve(application, aiService, "greeter");
        CommonResultTransData remote = (CommonResultTransData) OxyGenBridge.getInstance().request(hello(2, "remote"));
        System.out.println("remote:   " + remote.getJsonResult());
    }
}
