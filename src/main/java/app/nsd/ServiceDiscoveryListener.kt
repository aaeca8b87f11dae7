/*
 * Handles discovery events for one NsdHelper. Matching services go to a fresh resolve listener,
 * and lost services are dropped from the helper's map. A failed start releases the helper's latch,
 * so the waiting thread returns at once instead of waiting out the timeout.
 */
package app.nsd

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

class ServiceDiscoveryListener(private val helper: NsdHelper) : NsdManager.DiscoveryListener {

    override fun onDiscoveryStarted(serviceType: String) {
        Log.d("NsdHelper", "Service discovery started")
    }

    override fun onServiceFound(service: NsdServiceInfo) {

        // A latch already at zero means the wanted serial was found, so later services are not
        // resolved.
        if (helper.latch != null && helper.latch!!.count == 0L) {
            return;
        }

        Log.d("NsdHelper", "Service found: $service")
        if (service.serviceType == "_toss-screencast._tcp.") {
            helper.nsdManager.resolveService(service, ServiceResolveListener(helper))
        }
    }

    override fun onServiceLost(service: NsdServiceInfo) {
        Log.d("NsdHelper", "Service lost: $service")
        // The key is serviceName, the same key the resolve listener writes under, so a lost
        // service leaves no stale entry.
        helper.foundDevices.remove(service.serviceName)
    }

    override fun onDiscoveryStopped(serviceType: String) {
        Log.i("NsdHelper", "Service discovery stopped")
    }

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        Log.e("NsdHelper", "Service discovery failed to start with error code $errorCode")
        try {
            helper.nsdManager.stopServiceDiscovery(this)
        } catch (e: IllegalArgumentException) {
            Log.w("NsdHelper", "Discovery listener was not registered", e)
        }
        helper.latch?.countDown()
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
        Log.e("NsdHelper", "Service discovery failed to stop with error code $errorCode")
    }
}
