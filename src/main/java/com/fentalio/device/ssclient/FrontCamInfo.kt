/*
 * IP address and serial number taken from one resolved screencast service.
 */
package com.fentalio.device.ssclient

data class FrontCamInfo(
    val ipAddress: String,
    val serialNumber: String,
)
