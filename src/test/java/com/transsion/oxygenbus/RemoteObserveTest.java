package com.transsion.oxygenbus;

import static com.transsion.oxygenbus.BusTestSupport.CALLS;
import static com.transsion.oxygenbus.BusTestSupport.data;
import static com.transsion.oxygenbus.BusTestSupport.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.transsion.kolun.aiservice.AiServiceStandIn;
import com.transsion.oxygenbus.BusTestSupport.EchoService;
import com.transsion.oxygenbus.BusTestSupport.Received;
import com.transsion.oxygenbus.BusTestSupport.Recorder;
import com.transsion.oxygenbus.core.channel.remote.ClientOxyGenAidlInterfaceImpl;
import com.transsion.oxygenbus.core.channel.remote.OxyGenContentProvider;
import com.transsion.oxygenbus.core.channel.remote.RemoteChannel;
import com.transsion.oxygenbus.core.channel.remote.RemoteEventManager;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.oxygenbus.permission.LocalServicePermission;
import com.transsion.oxygenbus.service.OxyGenServerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteObserveTest {
    /**
     * Set anew in start before each test.
     */
    private Application application;

    @Before
    public void start() {
        application = RuntimeEnvironment.getApplication();
        CALLS.clear();
        AiServiceStandIn aiService = BusTestSupport.startWithAiService(application);
        assertTrue(OxyGenServerHelper.register(EchoService.class));
        BusTestSupport.serve(application, aiService, "echo");
        LocalServicePermission.getInstance().reportClient(application.getPackageName(), "echo");
    }

    /** The serving app's half of notifyDataChange: its local half would reach this same-process listener too. */
    private static void notifyRemote(String json) {
        // Builds the result the serving app sends: action 104 and register target "echo_nothing",
        // the module and function joined by "_" as in local notifications. It is then passed to
        // RemoteEventManager for module "echo", function "nothing". No local listener gets it from
        // this path.
        CommonResultTransData result = CommonResultTransData.get();
        result.setJsonResult(json);
        result.setActionType(104);
        result.setRegisterTarget("echo_nothing");
        RemoteEventManager.getInstance().notifyData("echo", "nothing", result);
    }

    @Test
    public void remoteListenerGetsNotificationsUntilItUnregisters() throws Exception {
        Recorder listener = new Recorder();
        // The listener is registered with service type 2, so its registration goes through the
        // remote channel rather than the local event list.
        OxyGenBus.register(data(2, "nothing", null), listener);
        drain();

        notifyRemote("changed");
        Received received = listener.next();
        assertEquals(104, received.action());
        assertEquals("changed", received.json());

        OxyGenBus.unRegister(data(2, "nothing", null), listener);
        drain();
        Recorder localOnly = new Recorder();
        // A type 1 listener on the same function is added after the remote listener left. Because
        // notifyRemote bypasses local delivery, neither listener should receive "gone".
        OxyGenBus.register(data(1, "nothing", null), localOnly);
        notifyRemote("gone");
        assertNull("the serving app no longer sends to this package", localOnly.none());
        assertNull(listener.none());
    }

    @Test
    public void clientBinderFromContentProvider() {
        // The provider is registered under the authority made of a package name plus ".oxygenbus".
        // getBinderInContentProvider looks it up from the Intent's component package. It then
        // caches a connected binder under that package, here the ClientOxyGenAidlInterfaceImpl
        // singleton.
        Robolectric.setupContentProvider(OxyGenContentProvider.class, "com.example.serving.oxygenbus");
        assertTrue(RemoteChannel.getBinderInContentProvider(
                new Intent().setComponent(new ComponentName("com.example.serving", "Any"))));
        assertTrue(RemoteChannel.getRemoteBinderFromCache("com.example.serving").isConnected());
        assertSame(ClientOxyGenAidlInterfaceImpl.get(),
                RemoteChannel.getRemoteBinderFromCache("com.example.serving").getInterface().asBinder());

        // A package with no such provider makes the lookup return false and leaves no cache entry,
        // so the cache returns null.
        assertFalse(RemoteChannel.getBinderInContentProvider(
                new Intent().setComponent(new ComponentName("com.example.none", "Any"))));
        assertNull(RemoteChannel.getRemoteBinderFromCache("com.example.none"));
    }

    @Test
    public void clientBinderFromBoundService() {
        ComponentName component = new ComponentName("com.example.bound", "Any");
        // The shadow answers binding this component with the singleton and calls
        // onServiceConnected within bindService itself. waiteBindService can therefore return true
        // and cache the binder under the package "com.example.bound".
        shadowOf(application).setComponentNameAndServiceForBindService(component, ClientOxyGenAidlInterfaceImpl.get());
        shadowOf(application).setBindServiceCallsOnServiceConnectedDirectly(true);

        assertTrue(RemoteChannel.waiteBindService(new Intent().setComponent(component)));
        assertSame(ClientOxyGenAidlInterfaceImpl.get(),
                RemoteChannel.getRemoteBinderFromCache("com.example.bound").getInterface().asBinder());
    }
}
