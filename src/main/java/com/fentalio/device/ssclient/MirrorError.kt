/*
 * Failure reasons that SSClient passes to MirrorCallback.onMirrorFailed.
 */
package com.fentalio.device.ssclient

enum class MirrorError {
    AlreadyRunning,
    TargetUnreachable,
    ConnectionFailed,
    InternalError,
}
