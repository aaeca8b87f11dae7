/*
 * Source display size and audio choice, sent to MirrorActivity as intent extras.
 */
package com.fentalio.device.ssclient

import android.util.Size

data class MirrorOption(
    val sourceDisplaySize: Size = Size(800, 1280),
    val withAudio: Boolean = true,
)
