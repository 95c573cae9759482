package com.transsion.oxygenbus;

import static com.transsion.oxygenbus.BusTestSupport.CALLS;
import static com.transsion.oxygenbus.BusTestSupport.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.transsion.kolun.aiservice.AiServiceStandIn;
import com.transsion.oxygenbus.BusTestSupport.Received;
import com.transsion.oxygenbus.BusTestSupport.Recorder;
import com.transsion.oxygenbus.BusTestSupport.EchoService;
import com.transsion.oxygenbus.core.CommonConstant;
import com.transsion.oxygenbus.core.OxyGenBridge;
import com.transsion.oxygenbus.core.channel.local.WaiterHandler;
import com.transsion.oxygenbus.core.channel.remote.ClientOxyGenAidlInterfaceImpl;
import com.transsion.oxygenbus.core.channel.remote.ClientRemoteService;
import com.transsion.oxygenbus.core.channel.remote.RemoteProcess;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.oxygenbus.core.trans.JsonTransData;
import com.transsion.oxygenbus.permission.LocalServicePermission;
import com.transsion.oxygenbus.service.OxyGenServerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** One app both serves the module "echo" and calls it, through the binders that two apps would use. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCallTest {
    /**
     * Both fields are set anew in start before each test.
     */
    private Application application;
    private AiServiceStandIn aiService;

    @Before
    public void start() {
        application = RuntimeEnvironment.getApplication();
        CALLS.clear();
        aiService = BusTestSupport.startWithAiService(application);
        assertTrue(OxyGenServerHelper.register(EchoService.class));
        BusTestSupport.serve(application, aiService, "echo");
        // Without this grant, requests for "echo" are refused with "no Permission in echo", as
        // callerNeedsPermissionForTheModule shows for "secret".
        LocalServicePermission.getInstance().reportClient(application.getPackageName(), "echo");
    }

    @Test
    public void startConnectsTheAiService() throws Exception {
        RemoteProcess remote = (RemoteProcess) OxyGenBridge.getInstance().getAddressProcess(2);
        assertTrue(remote.getAiService().isConnected());
        assertEquals(application.getPackageName(),
                remote.getAiService().getInterface().getPackageNameFromUid(Process.myUid()));
    }

    @Test
    public void callbackRequestRunsInTheServingApp() throws Exception {
        Recorder recorder = new Recorder();
        // A remote callback result carries the same action 103 as a local one.
        OxyGenBus.request(data(2, "param", "hi"), recorder);
        Received received = recorder.next();
        assertEquals(103, received.action());
        assertEquals("echo:hi", received.json());
    }

    @Test
    public void syncRequestReturnsTheServingAppsResult() {
        CommonResultTransData result = (CommonResultTransData) OxyGenBridge.getInstance().request(data(2, "param", "hi"));
        assertEquals("echo:hi", result.getJsonResult());
    }

    @Test
    public void oneWayRequestRunsInTheServingApp() throws Exception {
        // A one-way call returns nothing worth checking; the function's run in the serving app
        // shows up in CALLS.
        OxyGenBus.request(void.class, data(2, "ping", "far"));
        assertEquals("ping:far", CALLS.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void jsonRequestReturnsTheResultAsJson() {
        JsonTransData data = JsonTransData.get().setServiceType(2);
        data.setData("echo", "json", "p", 2, 100);
        String json = (String) OxyGenBridge.getInstance().request(data);
        assertTrue(json, json.contains("\"module\":\"echo\"") && json.contains("\"funName\":\"json\""));
    }

    @Test
    public void moduleThatNoAppServesGivesNoBinder() throws Exception {
        Recorder recorder = new Recorder();
        OxyGenBus.request(OxyGenBus.Builder.create().setServiceType(2).setServiceName("nowhere")
                .setFunName("param").build(), recorder);
        Received received = recorder.next();
        assertEquals(110, received.action());
        assertEquals("not find Remote Binder", received.json());
    }

    @Test
    public void callerNeedsPermissionForTheModule() throws Exception {
        OxyGenBridge.getInstance().getAddressProcess(1)
                .register("secret", WaiterHandler.get(EchoService.class.getName(), "param", "param", 1));
        BusTestSupport.serve(application, aiService, "secret");
        Recorder refused = new Recorder();
        OxyGenBus.request(OxyGenBus.Builder.create().setServiceType(2).setServiceName("secret")
                .setFunName("param").setParam("x").build(), refused);
        // The refusal comes back as action 110 "no Permission in secret", and CALLS stays empty,
        // so the function never ran.
        Received received = refused.next();
        assertEquals(110, received.action());
        assertEquals("no Permission in secret", received.json());
        assertNull(CALLS.poll());

        // Once this package is reported as a client of "secret", the same request gets "echo:x".
        LocalServicePermission.getInstance().reportClient(application.getPackageName(), "secret");
        Recorder allowed = new Recorder();
        OxyGenBus.request(OxyGenBus.Builder.create().setServiceType(2).setServiceName("secret")
                .setFunName("param").setParam("x").build(), allowed);
        assertEquals("echo:x", allowed.next().json());

        // The AI service package is allowed for "secret" without any report, while a package never
        // reported is refused for "echo".
        assertTrue(LocalServicePermission.getInstance().allow(CommonConstant.AI_SERVICE_PACKAGE, "secret"));
        assertFalse(LocalServicePermission.getInstance().allow("other.app", "echo"));
    }

    @Test
    public void clientRemoteServiceTakesTheAiServiceBinder() {
        // onBind returns the ClientOxyGenAidlInterfaceImpl singleton whether or not the Intent
        // carries extras.
        ClientRemoteService service = Robolectric.buildService(ClientRemoteService.class).create().get();
        assertSame(ClientOxyGenAidlInterfaceImpl.get(), service.onBind(new Intent()));

        IBinder aiBinder = aiService.getBinder(application.getPackageName(), 0, CommonConstant.OXYGEN_BINDER_TAG);
        Bundle extra = new Bundle();
        extra.putBinder("AiServiceBinder", aiBinder);
        // With an "extra" bundle holding "AiServiceBinder", onBind also installs that binder as
        // the interface of the RemoteProcess's AI service, which the next lines check by identity.
        assertSame(ClientOxyGenAidlInterfaceImpl.get(), service.onBind(new Intent().putExtra("extra", extra)));
        RemoteProcess remote = (RemoteProcess) OxyGenBridge.getInstance().getAddressProcess(2);
        assertSame(aiBinder, remote.getAiService().getInterface().asBinder());
    }
}
