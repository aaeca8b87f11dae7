/*
 * Runs one blocking DNS-SD discovery pass for screencast services and gathers the resolved devices
 * into a map keyed by service name. The listeners fill foundDevices and may count down the
 * optional latch. Callers set latch and serialNumber before calling discoverDevices, which blocks
 * the calling thread and then stops discovery, so the map can be read once it returns.
 */
package app.nsd

import android.content.Context
import android.net.nsd.NsdManager
import android.util.Log
import com.fentalio.device.ssclient.FrontCamInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class NsdHelper(context: Context) {

    val nsdManager: NsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    val foundDevices = ConcurrentHashMap<String, FrontCamInfo>()

    val discoveryListener = ServiceDiscoveryListener(this)

    /**
     * Optional; when set, a count-down ends the wait before the timeout runs out.
     */
    var latch: CountDownLatch? = null
    var serialNumber: String? = null

    fun discoverDevices(timeoutMillis: Long) {
        nsdManager.discoverServices("_toss-screencast._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener)

        try {
            // Without a latch, wait for the whole timeout
            latch?.await(timeoutMillis, TimeUnit.MILLISECONDS)
                ?: Thread.sleep(timeoutMillis)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt()
            Log.w("NsdHelper", "Interrupted while waiting for device.")
        } finally {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener)
            } catch (e: IllegalArgumentException) {
                Log.w("NsdHelper", "Discovery listener was not registered.")
            }
        }
    }
}
