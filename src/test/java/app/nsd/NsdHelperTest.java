/*
 * Calls NsdHelper's listener callbacks directly with hand-built service records instead of running
 * real discovery. It checks the helper's found-device map, its latch and the resolves it asks
 * NsdManager for. The tests show that a resolved record with a SerialNumber is stored under its
 * service name and removed when lost, and that only the configured serial counts the latch down.
 * They also show that a resolve refused as already active is asked again, and that a failed
 * discovery start releases the latch.
 */
package app.nsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class NsdHelperTest {

    private static NsdServiceInfo service(String name, String serial) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_toss-screencast._tcp.");
        info.setHost(InetAddress.getByName("127.0.0.1"));
        // A null serial leaves the attribute out, giving a record the helper does not store.
        if (serial != null) info.setAttribute("SerialNumber", serial);
        return info;
    }

    @Test
    public void resolvedCameraIsKeptUntilLostAndOnlyItsSerialOpensTheLatch() throws Exception {
        NsdHelper helper = new NsdHelper(RuntimeEnvironment.getApplication());
        helper.setLatch(new CountDownLatch(1));
        helper.setSerialNumber("CAM-2");

        new ServiceResolveListener(helper).onServiceResolved(service("cam1", "CAM-1"));
        new ServiceResolveListener(helper).onServiceResolved(service("nosn", null));
        // Neither CAM-1 nor the record without a serial matches the set serial, so the latch stays
        // at 1.
        assertEquals(1, helper.getLatch().getCount());
        assertEquals("CAM-1", helper.getFoundDevices().get("cam1").getSerialNumber());
        assertFalse(helper.getFoundDevices().containsKey("nosn"));

        new ServiceResolveListener(helper).onServiceResolved(service("cam2", "CAM-2"));
        assertEquals(0, helper.getLatch().getCount());
        assertEquals("127.0.0.1", helper.getFoundDevices().get("cam2").getIpAddress());

        helper.getDiscoveryListener().onServiceLost(service("cam1", "CAM-1"));
        assertFalse(helper.getFoundDevices().containsKey("cam1"));
        assertTrue(helper.getFoundDevices().containsKey("cam2"));
    }

    @Test
    public void aResolveRefusedWhileAnotherRunsIsAskedAgainAndItsCameraKept() throws Exception {
        NsdHelper helper = new NsdHelper(RuntimeEnvironment.getApplication());
        NsdServiceInfo cam = service("cam1", "CAM-1");
        new ServiceResolveListener(helper).onResolveFailed(cam, NsdManager.FAILURE_ALREADY_ACTIVE);
        // The shadow records each resolve asked for a record; exactly one retry must be pending,
        // and resolving through it stores the camera as a first resolve would.
        List<NsdManager.ResolveListener> asked = shadowOf(helper.getNsdManager()).getResolveListeners(cam);
        assertEquals(1, asked.size());
        asked.get(0).onServiceResolved(cam);
        assertEquals("CAM-1", helper.getFoundDevices().get("cam1").getSerialNumber());
    }

    @Test
    public void discoveryThatFailsToStartReleasesTheLatch() {
        NsdHelper helper = new NsdHelper(RuntimeEnvironment.getApplication());
        helper.setLatch(new CountDownLatch(1));
        helper.getDiscoveryListener().onStartDiscoveryFailed("_toss-screencast._tcp.", 0);
        // Released at 0, a waiter on the latch returns instead of blocking when discovery never
        // starts.
        assertEquals(0, helper.getLatch().getCount());
    }
}
