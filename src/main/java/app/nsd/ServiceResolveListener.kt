/*
 * Turns a resolved service into a FrontCamInfo stored in the helper's map. When its serial number
 * matches the one the helper is searching for, it counts down the latch. A resolve rejected
 * because another is already active is retried for the same service.
 */
package app.nsd

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.fentalio.device.ssclient.FrontCamInfo

class ServiceResolveListener(private val helper: NsdHelper) : NsdManager.ResolveListener {

    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        Log.e("NsdHelper", "Resolve failed for $serviceInfo with error code $errorCode")
        // Only one resolve runs at a time: a service found meanwhile is asked again.
        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
            helper.nsdManager.resolveService(serviceInfo, ServiceResolveListener(helper))
        }
    }

    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
        Log.d("NsdHelper", "Service resolved: $serviceInfo")

        // Kotlin's String(bytes) decodes the TXT value as UTF-8. A missing attribute or host
        // becomes an empty string, and the check below then skips that service.
        val serialNumber = serviceInfo.attributes["SerialNumber"]?.let { String(it) }.orEmpty()
        val ipAddress = serviceInfo.host?.hostAddress.orEmpty()

        if (serialNumber.isNotEmpty() && ipAddress.isNotEmpty()) {
            val deviceInfo = FrontCamInfo(ipAddress, serialNumber)
            helper.foundDevices[serviceInfo.serviceName] = deviceInfo
            // With no target serial set, as in the list-all search, nothing counts down and
            // discovery runs for its whole timeout.
            if (helper.serialNumber != null) {
                if (serialNumber == helper.serialNumber) {
                    helper.latch?.countDown()
                }
            }
        }
    }
}
