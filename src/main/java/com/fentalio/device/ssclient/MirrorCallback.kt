/*
 * Lifecycle events that SSClient raises from mirror status codes.
 */
package com.fentalio.device.ssclient

interface MirrorCallback {
    fun onMirrorStarted()
    fun onMirrorStopped()
    fun onMirrorFailed(reason: MirrorError)
}
