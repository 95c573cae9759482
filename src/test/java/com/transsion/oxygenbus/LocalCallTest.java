/*
 * Tests requests that stay in this process (service type 1), made after the bus has started and
 * EchoService has been published for module "echo". Requests reach functions in four ways.
 * OxyGenBridge.request returns the function's value directly. OxyGenBus.request with a listener
 * delivers the result to a Recorder. OxyGenBus.request with a result class blocks until the
 * CommonResultTransData arrives. With void.class, or action 105, the function runs with no result
 * awaited. Failures come back as action 110, with a text naming the missing process, module or
 * function.
 */
package com.transsion.oxygenbus;

import static com.transsion.oxygenbus.BusTestSupport.BINDER;
import static com.transsion.oxygenbus.BusTestSupport.CALLS;
import static com.transsion.oxygenbus.BusTestSupport.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.transsion.oxygenbus.BusTestSupport.EchoService;
import com.transsion.oxygenbus.BusTestSupport.Received;
import com.transsion.oxygenbus.BusTestSupport.Recorder;
import com.transsion.oxygenbus.core.OxyGenBridge;
import com.transsion.oxygenbus.core.ResultDataManager;
import com.transsion.oxygenbus.core.ann.OxyGenFunction;
import com.transsion.oxygenbus.core.ann.OxyGenService;
import com.transsion.oxygenbus.core.channel.local.LocalProcess;
import com.transsion.oxygenbus.core.channel.remote.ClientRemoteRegister;
import com.transsion.oxygenbus.core.channel.remote.LocalEventManager;
import com.transsion.oxygenbus.core.trans.BaseTransData;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.oxygenbus.core.trans.CommonTransData;
import com.transsion.oxygenbus.core.trans.JsonTransData;
import com.transsion.oxygenbus.service.BaseService;
import com.transsion.oxygenbus.service.OxyGenServerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalCallTest {

    /**
     * Runs before each test, so every test begins with a cleared CALLS queue and EchoService
     * registered. A leftover entry from an earlier test would otherwise satisfy a later poll. If
     * register returns false, the assertion fails the setup.
     */
    @Before
    public void start() {
        OxyGenBus.initApplication(RuntimeEnvironment.getApplication());
        CALLS.clear();
        assertTrue(OxyGenServerHelper.register(EchoService.class));
    }

    /**
     * Returns whatever the bridge answers, uncast: the function's own return value on success, or
     * a CommonResultTransData carrying action 110 when something is missing. Callers cast to
     * whichever they expect.
     */
    private Object sync(BaseTransData data) {
        return OxyGenBridge.getInstance().request(data);
    }

    /**
     * Its only constructor takes a String. publishRules expects its function "f" to stay
     * unreachable after registering.
     */
    @OxyGenService(name = "needsArgument", type = 1)
    public static class NeedsArgument implements BaseService {
        public NeedsArgument(String argument) {
        }

        @OxyGenFunction(name = "f", type = 1)
        public String f(CommonTransData data) {
            return "f";
        }
    }

    /**
     * The "param" function answers "echo:" followed by the request's param, so "hi" gives
     * "echo:hi".
     */
    @Test
    public void publishedFunctionAnswersSyncRequest() {
        assertEquals("echo:hi", sync(data(1, "param", "hi")));
    }

    @Test
    public void publishRules() {
        // Plain lacks @OxyGenService, and register returns false for it.
        class Plain implements BaseService {
        }
        assertFalse(OxyGenServerHelper.register(Plain.class));
        assertTrue(ClientRemoteRegister.register(EchoService.class));

        // Address 1 is the LocalProcess that initApplication registered. Modules can be added to
        // it or removed by name at runtime.
        LocalProcess local = (LocalProcess) OxyGenBridge.getInstance().getAddressProcess(1);
        // The JSON maps module "byJson" to EchoService's method "param" under the alias "alias".
        // The request below names the alias, not the method, and still gets "echo:x".
        String paramAsAlias = "{\"className\":\"" + EchoService.class.getName()
                + "\",\"methodName\":\"param\",\"methodAlias\":\"alias\",\"type\":1}";
        local.register("byJson", paramAsAlias);
        CommonTransData data = CommonTransData.get().setServiceType(1)
                .setData(null, null, "byJson", "alias", "x", 0, 100);
        assertEquals("echo:x", sync(data));

        // After unRegister, the module is no longer supported, and the same request now comes back
        // with action 110 instead of a value.
        local.unRegister("byJson");
        assertFalse(local.isSupportModule("byJson"));
        assertEquals(110, ((CommonResultTransData) sync(CommonTransData.get().setServiceType(1)
                .setData(null, null, "byJson", "alias", "x", 0, 100))).getActionType());

        // The register result is not checked. Only the failed lookup below matters: the message
        // joins module and function with no separator, "needsArgument" + "f".
        OxyGenServerHelper.register(NeedsArgument.class);
        assertEquals("a service that can't be made gets no function", "miss requestHandler in=needsArgumentf",
                ((CommonResultTransData) sync(CommonTransData.get().setServiceType(1)
                        .setData(null, null, "needsArgument", "f", null, 0, 100))).getJsonResult());

        // Registers the same JSON under 21 module names. The first of them still answers
        // afterwards.
        for (int i = 0; i < 21; i++) {
            local.register("module" + i, paramAsAlias);
        }
        assertEquals("echo:x", sync(CommonTransData.get().setServiceType(1)
                .setData(null, null, "module0", "alias", "x", 0, 100)));
    }

    /**
     * The "json" function returns the request itself as JSON text, with "module" and "funName"
     * fields. A JsonTransData sent to the "param" function gets that JSON text as its param, so
     * its answer reads "echo:{...".
     */
    @Test
    public void jsonFunctionsGetTheRequestAsJson() {
        String json = (String) sync(data(1, "json", "p"));
        assertTrue(json, json.contains("\"module\":\"echo\"") && json.contains("\"funName\":\"json\""));

        JsonTransData jsonData = JsonTransData.get().setServiceType(1);
        jsonData.setData("echo", "json", "p", 2, 100);
        String fromJsonData = (String) sync(jsonData);
        assertTrue(fromJsonData, fromJsonData.contains("\"module\":\"echo\""));

        JsonTransData toParamFunction = JsonTransData.get().setServiceType(1);
        toParamFunction.setData("echo", "param", "p", 2, 100);
        String param = (String) sync(toParamFunction);
        assertTrue(param, param.startsWith("echo:{") && param.contains("\"funName\":\"param\""));
    }

    /**
     * Each missing level gives action 110 with its own text. Address type 7 has no process: "miss
     * ProcessAdapter in type =7". A known module with an unknown function gives "miss
     * requestHandler in=" plus module and function run together ("echoabsent"). An unknown module
     * gives the same form ("nobodyparam").
     */
    @Test
    public void missingProcessModuleOrFunctionGiveAction110() {
        CommonResultTransData noProcess = (CommonResultTransData) sync(data(7, "param", "p"));
        assertEquals(110, noProcess.getActionType());
        assertEquals("miss ProcessAdapter in type =7", noProcess.getJsonResult());

        CommonResultTransData noFunction = (CommonResultTransData) sync(data(1, "absent", "p"));
        assertEquals(110, noFunction.getActionType());
        assertEquals("miss requestHandler in=echoabsent", noFunction.getJsonResult());

        CommonTransData otherModule = CommonTransData.get().setServiceType(1)
                .setData(null, null, "nobody", "param", "p", 0, 100);
        assertEquals("miss requestHandler in=nobodyparam",
                ((CommonResultTransData) sync(otherModule)).getJsonResult());
    }

    @Test
    public void callbackGetsTheResult() throws Exception {
        // A callback result arrives with action 103, on the thread named "ai_service_msg".
        Recorder recorder = new Recorder();
        OxyGenBus.request(data(1, "param", "hi"), recorder);
        Received received = recorder.next();
        assertEquals(103, received.action());
        assertEquals("echo:hi", received.json());
        assertEquals("ai_service_msg", received.thread());

        // A second result is aimed at the same recorder through its identity hash code and pushed
        // through LocalEventManager. The recorder must not receive it, so each request's callback
        // takes a single result.
        CommonResultTransData again = ResultDataManager.getResultData("again");
        again.setCallBackHashCode(System.identityHashCode(recorder));
        LocalEventManager.getInstance().response(again);
        assertNull("a callback gets one result a request", recorder.none());
    }

    /**
     * One callback per result kind. A returned Bundle arrives as a parcelable and a returned
     * binder as the same BINDER instance. A function returning null gives action 110 "get null",
     * and a missing function gives the 110 "miss requestHandler" text. none() after next()
     * confirms that just one result arrived.
     */
    @Test
    public void callbackResultKinds() throws Exception {
        Recorder parcelable = new Recorder();
        Recorder binder = new Recorder();
        Recorder nothing = new Recorder();
        Recorder missing = new Recorder();
        OxyGenBus.request(data(1, "bundle", "b"), parcelable);
        OxyGenBus.request(data(1, "binder", null), binder);
        OxyGenBus.request(data(1, "nothing", null), nothing);
        OxyGenBus.request(data(1, "absent", null), missing);

        assertEquals("b", ((Bundle) parcelable.next().parcelable()).getString("param"));
        assertSame(BINDER, binder.next().binder());
        Received none = nothing.next();
        assertEquals(110, none.action());
        assertEquals("get null", none.json());
        Received absent = missing.next();
        assertEquals(110, absent.action());
        assertEquals("miss requestHandler in=echoabsent", absent.json());
        assertNull(parcelable.none());
    }

    @Test
    public void blockingRequestReturnsTheResult() {
        // Passing a result class makes the call wait for the CommonResultTransData and return it,
        // instead of handing it to a listener.
        CommonResultTransData result = OxyGenBus.request(String.class, data(1, "param", "hi"));
        assertEquals("echo:hi", result.getJsonResult());
    }

    @Test
    public void oneWayRequestsRunTheFunctionWithoutResult() throws Exception {
        // With void.class the call returns at once with json "request_one_way". The function still
        // runs and records "ping:a" in CALLS, so the poll waits up to 5 seconds for it.
        assertEquals("request_one_way", OxyGenBus.request(void.class, data(1, "ping", "a")).getJsonResult());
        assertEquals("ping:a", CALLS.poll(5, TimeUnit.SECONDS));

        CommonTransData oneWay = data(1, "ping", "b");
        // Action type 105 is set by hand on a String.class request. Only the function's run
        // ("ping:b") is checked, not the returned result.
        oneWay.setActionType(105);
        OxyGenBus.request(String.class, oneWay);
        assertEquals("ping:b", CALLS.poll(5, TimeUnit.SECONDS));
    }
}
