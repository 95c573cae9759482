/*
 * Checks that initApplication keeps the given application, and puts a LocalProcess at address 1
 * and a RemoteProcess at address 2 on the OxyGenBridge singleton.
 */
package com.transsion.oxygenbus;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.transsion.oxygenbus.core.OxyGenBridge;
import com.transsion.oxygenbus.core.channel.local.LocalProcess;
import com.transsion.oxygenbus.core.channel.remote.RemoteProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OxyGenBusStartTest {

    @Test
    public void initApplicationRegistersBothProcesses() {
        Application application = RuntimeEnvironment.getApplication();
        OxyGenBus.initApplication(application);

        assertSame(application, OxyGenBus.getApplication());
        // These two addresses are the service types the other tests put in requests: 1 stays in
        // process, 2 goes through the AI service.
        assertTrue(OxyGenBridge.getInstance().getAddressProcess(1) instanceof LocalProcess);
        assertTrue(OxyGenBridge.getInstance().getAddressProcess(2) instanceof RemoteProcess);
    }
}
