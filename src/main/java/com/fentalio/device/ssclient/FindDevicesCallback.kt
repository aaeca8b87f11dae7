/*
 * Receives every device resolved during a full search, possibly none.
 */
package com.fentalio.device.ssclient

fun interface FindDevicesCallback {
    fun onComplete(devices: Array<FrontCamInfo>)
}
