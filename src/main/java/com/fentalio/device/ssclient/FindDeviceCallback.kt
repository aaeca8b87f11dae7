/*
 * Receives the serial-search result; null means no matching device resolved.
 */
package com.fentalio.device.ssclient

fun interface FindDeviceCallback {
    fun onComplete(device: FrontCamInfo?)
}
