/*
 * Checks the wire contract of IOxyGenAidlInterface and IAiService. Each stub is wrapped in
 * CrossProcess so asInterface yields a Proxy, and calls cross real Parcels into the stub's
 * onTransact. The Recording stub keeps every received object in arrival order, so each test
 * compares it field by field with what it sent and with what came back.
 */
package com.transsion.oxygenbus;

import static com.transsion.oxygenbus.BusTestSupport.BINDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import com.transsion.kolun.aiservice.AiServiceStandIn.CrossProcess;
import com.transsion.oxygenbus.core.channel.remote.ClientOxyGenAidlInterfaceImpl;
import com.transsion.oxygenbus.core.trans.CommonResultTransData;
import com.transsion.oxygenbus.core.trans.CommonTransData;
import com.transsion.oxygenbus.core.trans.IOxyGenAidlInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Calls through the Proxy of a binder that is not local: real Parcels and the Stub's onTransact. */
@RunWith(RobolectricTestRunner.class)
public class IpcContractTest {

    /**
     * Records every argument in arrival order and answers commonRequest with whatever the test put
     * in answer.
     */
    private static class Recording extends IOxyGenAidlInterface.Stub {
        final List<Object> received = new ArrayList<>();
        CommonResultTransData answer;

        @Override
        public String request(String request) {
            return "answer:" + request;
        }

        @Override
        public CommonResultTransData commonRequest(CommonTransData data) {
            received.add(data);
            return answer;
        }

        @Override
        public void commonRequestOneWay(CommonTransData data) {
            received.add(data);
        }

        @Override
        public IBinder getRemoteServer(String module) {
            // Only module "m" has a server binder, and any other name gets null.
            return "m".equals(module) ? BINDER : null;
        }

        @Override
        public void asyncRequest(CommonTransData data) {
            received.add(data);
        }

        @Override
        public void asyncCallBack(CommonResultTransData data) {
            received.add(data);
        }

        @Override
        public void registerClient(IOxyGenAidlInterface client) {
            received.add(client);
        }

        @Override
        public String getPackageNameFromUid(int uid) {
            return null;
        }
    }

    @Test
    public void commonRequestCarriesDataAndResultFieldForField() throws Exception {
        Recording stub = new Recording();
        IOxyGenAidlInterface proxy = IOxyGenAidlInterface.Stub.asInterface(new CrossProcess(stub));
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        // setData takes parcelable, binder, module, function, param, transport type and action
        // type in that order, matching the getters checked below.
        CommonTransData data = CommonTransData.get().setServiceType(2).setData(bundle, BINDER, "m", "f", "p", 3, 100);
        data.setCallBackHashCode(42);
        stub.answer = CommonResultTransData.get();
        stub.answer.setActionType(104);
        stub.answer.setBinder(BINDER);
        stub.answer.setJsonResult("r");
        stub.answer.setResultType(2);
        stub.answer.setCallBackHashCode(7);
        stub.answer.setRegisterTarget("m_f");
        stub.answer.setParcelableData(bundle);

        CommonResultTransData result = proxy.commonRequest(data);

        CommonTransData got = (CommonTransData) stub.received.get(0);
        // Unpacking builds a new object on the stub's side, so identity differs while the fields
        // match.
        assertNotSame(data, got);
        assertEquals(2, got.getServiceType());
        // The binder keeps its identity across the crossing, while the parcelable arrives as a
        // copy.
        assertSame(BINDER, got.getBinder());
        assertEquals("m", got.getModule());
        assertEquals("f", got.getFunName());
        assertEquals("p", got.getParam());
        assertEquals(3, got.getTransType());
        assertEquals(42, got.getCallBackHashCode());
        assertEquals(100, got.getActionType());
        assertEquals("v", ((Bundle) got.getParcelableData()).getString("k"));
        assertTrue(got.isCallBackRequest());

        assertNotSame(stub.answer, result);
        assertEquals(104, result.getActionType());
        assertSame(BINDER, result.getBinder());
        assertEquals("r", result.getJsonResult());
        assertEquals(2, result.getResultType());
        assertEquals(7, result.getCallBackHashCode());
        assertEquals("m_f", result.getRegisterTarget());
        assertTrue(result.isCallBackRequest());
        assertNull("a result's parcelable stays in its process", result.getParcelableData());
    }

    @Test
    public void oneWayCallbackAndBinderCalls() throws Exception {
        Recording stub = new Recording();
        Recording client = new Recording();
        IOxyGenAidlInterface proxy = IOxyGenAidlInterface.Stub.asInterface(new CrossProcess(stub));

        // Three calls that return nothing; stub.received gets them in this order, which the
        // indexes 0 to 2 below rely on.
        proxy.commonRequestOneWay(CommonTransData.get().setData(null, null, "m", "f", null, 0, 105));
        CommonResultTransData callBack = CommonResultTransData.get();
        callBack.setJsonResult("cb");
        proxy.asyncCallBack(callBack);
        proxy.registerClient(client);

        assertEquals("m", ((CommonTransData) stub.received.get(0)).getModule());
        assertEquals("cb", ((CommonResultTransData) stub.received.get(1)).getJsonResult());
        // The registered client arrives as an interface over the same binder, so its asBinder is
        // the original Recording object.
        assertSame(client, ((IOxyGenAidlInterface) stub.received.get(2)).asBinder());
        assertSame(BINDER, proxy.getRemoteServer("m"));
        assertNull(proxy.getRemoteServer("x"));
        assertEquals("answer:q", proxy.request("q"));
    }

    @Test
    public void packageNameFromUidAndTheAiServiceBinder() throws Exception {
        // Initialised first, then the client implementation is asked for the package of this
        // process's own uid.
        OxyGenBus.initApplication(RuntimeEnvironment.getApplication());
        IOxyGenAidlInterface client = IOxyGenAidlInterface.Stub.asInterface(new CrossProcess(ClientOxyGenAidlInterfaceImpl.get()));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), client.getPackageNameFromUid(Process.myUid()));

        List<String> asked = new ArrayList<>();
        // Anonymous IAiService.Stub that records each request as packageName/flags/tag and always
        // answers with BINDER.
        IAiService aiService = IAiService.Stub.asInterface(new CrossProcess(new IAiService.Stub() {
            @Override
            public IBinder getBinder(String packageName, int flags, String tag) {
                asked.add(packageName + "/" + flags + "/" + tag);
                return BINDER;
            }
        }));
        // The wrapper hides the local interface, so asInterface returned a Proxy and the call
        // below really parcels its three arguments.
        assertFalse(aiService instanceof IAiService.Stub);
        assertSame(BINDER, aiService.getBinder("pkg", 3, "Oxygen"));
        assertEquals(List.of("pkg/3/Oxygen"), asked);
    }
}
