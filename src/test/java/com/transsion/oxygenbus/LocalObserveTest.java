/*
 * Tests listeners registered in this process on single functions of module "echo".
 * EchoService.change notifies the listeners of the named function with action 104, the register
 * target "echo_" plus the function name, on the thread "ai_service_busEvent". Registering and
 * unregistering never run the function itself, which the tests check by finding CALLS empty after
 * drain(). Each test starts from the same setup: bus started, CALLS cleared, EchoService
 * registered.
 */
package com.transsion.oxygenbus;

import static com.transsion.oxygenbus.BusTestSupport.CALLS;
import static com.transsion.oxygenbus.BusTestSupport.data;
import static com.transsion.oxygenbus.BusTestSupport.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.transsion.oxygenbus.BusTestSupport.EchoService;
import com.transsion.oxygenbus.BusTestSupport.Received;
import com.transsion.oxygenbus.BusTestSupport.Recorder;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.oxygenbus.service.OxyGenServerHelper;
import com.transsion.oxygenbus.service.PluginServiceImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalObserveTest {

    @Before
    public void start() {
        OxyGenBus.initApplication(RuntimeEnvironment.getApplication());
        CALLS.clear();
        assertTrue(OxyGenServerHelper.register(EchoService.class));
    }

    @Test
    public void notificationReachesTheListenersOfItsFunctionOnly() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        Recorder other = new Recorder();
        OxyGenBus.register(data(1, "json", null), first);
        OxyGenBus.register(data(1, "json", null), second);
        OxyGenBus.register(data(1, "bundle", null), other);

        // change("json", "changed") reaches both "json" listeners and not the listener on
        // "bundle".
        new EchoService().change("json", "changed");

        for (Recorder recorder : new Recorder[]{first, second}) {
            Received received = recorder.next();
            assertEquals(104, received.action());
            assertEquals("changed", received.json());
            assertEquals("echo_json", received.target());
            assertEquals("ai_service_busEvent", received.thread());
        }
        assertNull(other.none());
        // CALLS is polled without waiting once drain() has returned, so an empty queue shows that
        // no function ran during registration.
        drain();
        assertNull("registering runs no function", CALLS.poll());
    }

    @Test
    public void unRegisterStopsOnlyThatListenerAndRunsNoFunction() throws Exception {
        Recorder leaving = new Recorder();
        Recorder staying = new Recorder();
        OxyGenBus.register(data(1, "param", null), leaving);
        OxyGenBus.register(data(1, "param", null), staying);

        // Only "leaving" is removed; "staying", registered for the same function, still gets the
        // next change.
        OxyGenBus.unRegister(data(1, "param", null), leaving);
        new EchoService().change("param", "after");
        assertEquals("after", staying.next().json());
        assertNull(leaving.none());

        OxyGenBus.unRegister(data(1, "param", null), staying);
        new EchoService().change("param", "gone");
        assertNull(staying.none());
        drain();
        assertNull("unregistering runs no function", CALLS.poll());
    }

    @Test
    public void notifyNeedsModuleAndFunctionName() {
        // The builder has a module and a result but no function name. build throws a
        // RuntimeException whose message reads "moduleName or funName is NUll".
        PluginServiceImpl.NotifyBuilder builder = new PluginServiceImpl.NotifyBuilder().setModuleName("echo")
                .setCommonResultTransData(CommonResultTransData.get());
        assertEquals("moduleName or funName is NUll", assertThrows(RuntimeException.class, builder::build).getMessage());
    }
}
