/*
 * Hosts an SDL-based mirror session. onCreate reads the target and options from the intent extras
 * written by SSClient.startMirror, and getArguments turns them into command-line flags. Status
 * changes reported by the SDL side are forwarded to SSClient. The activity registers itself as
 * SSClient's single running mirror, and only a registered instance clears that slot and reports a
 * stop when destroyed.
 */
package com.fentalio.device.ssclient

import android.os.Bundle
import android.util.Log
import android.util.Size
import org.libsdl.app.SDLActivity

class MirrorActivity: SDLActivity() {

    private lateinit var targetAddress: String
    private lateinit var mirrorOption: MirrorOption
    private var registered = false

    /**
     * For example, 800x1280 without audio yields --target-host=<address>, --fullscreen,
     * --display-size=800x1280 and --no-audio.
     */
    override fun getArguments(): Array<out String> {
        val args = mutableListOf<String>()
        args += "--target-host=$targetAddress"
        args += "--fullscreen";
        args += "--display-size=${mirrorOption.sourceDisplaySize.width}x${mirrorOption.sourceDisplaySize.height}"

        if (!mirrorOption.withAudio) {
            args += "--no-audio"
        }

        return args.toTypedArray()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        targetAddress = intent.getStringExtra("target_address") ?: ""

        // These defaults match MirrorOption's own defaults.
        val width = intent.getIntExtra("display_width", 800)
        val height = intent.getIntExtra("display_height", 1280)
        val withAudio = intent.getBooleanExtra("with_audio", true)

        mirrorOption = MirrorOption(Size(width, height), withAudio)

        Log.d("MirrorActivity", "Starting mirror to $targetAddress with option: $mirrorOption")

        super.onCreate(savedInstanceState)

        // Android requires super.onCreate on every path. A second instance finishes right after it,
        // before registering, so a second SDL session never starts.
        if (SSClient.isMirroring()) {
            Log.w("MirrorActivity", "Another instance already running. Finishing this one.")
            finish()
            return
        }

        SSClient.registerMirrorActivity(this)
        registered = true
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("MirrorActivity", "Mirror stopped")

        // Keeps a duplicate that finished early from clearing the running instance's registration
        // or reporting a stop.
        if (!registered) return
        SSClient.registerMirrorActivity(null)
        SSClient.notifyMirrorStatus(5) // mirror stopped
    }

    override fun onMirrorClientStatusChange(status: Int) {
        Log.d("MirrorActivity", "onMirrorClientStatusChange: $status")
        SSClient.notifyMirrorStatus(status)
    }
}
