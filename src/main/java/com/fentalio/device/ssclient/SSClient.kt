/*
 * Public entry point for finding front-camera devices and running a mirror session. Each search
 * starts a new thread that builds its own NsdHelper, blocks for discovery and then calls the
 * callback on that thread. Mirroring state lives in the mirrorActivity slot, which MirrorActivity
 * fills and clears itself. startMirror only launches the activity and stores the callback.
 * notifyMirrorStatus maps status codes to log text and to MirrorCallback events.
 */
package com.fentalio.device.ssclient

import android.content.Context
import android.content.Intent
import android.util.Log
import app.nsd.NsdHelper
import java.util.concurrent.CountDownLatch

object SSClient {

    var mirrorActivity: MirrorActivity? = null
    var mirrorCallback: MirrorCallback? = null

    /**
     * 지정된 시간(timeoutMillis) 동안 프론트 카메라 기기를 검색하고,
     * 입력된 serialNumber에 해당하는 기기가 있다면 조기 종료하여 결과를 콜백으로 전달합니다.
     *
     * @param context 서비스 검색을 수행할 Android Context
     * @param serialNumberToFind 검색할 기기의 시리얼 넘버
     * @param timeoutMillis 기기를 검색할 시간(모든 기기를 결과에 모으려면 충분한 시간 입력)
     * @param callback 검색 결과를 받을 콜백 인터페이스
     */
    fun findFrontCamDeviceBySerialNumber(
        context: Context,
        serialNumberToFind: String,
        timeoutMillis: Long,
        callback: FindDeviceCallback
    ) {
        // Discovery blocks for up to timeoutMillis, so it runs off the caller's thread, and the
        // callback runs on this new thread too.
        Thread {
            lookupDeviceBySerial(context, serialNumberToFind, timeoutMillis, callback)
        }.start()
    }

    private fun lookupDeviceBySerial(
        context: Context,
        serialNumberToFind: String,
        timeoutMillis: Long,
        callback: FindDeviceCallback
    ) {
        val nsdHelper = NsdHelper(context)
        nsdHelper.serialNumber = serialNumberToFind
        // A count of 1 lets the first resolved service with this serial end the wait early.
        nsdHelper.latch = CountDownLatch(1)
        nsdHelper.discoverDevices(timeoutMillis)
        // foundDevices can hold other devices, so the match is filtered again here; the result is
        // null if no resolved device had this serial.
        val deviceInfo = nsdHelper.foundDevices.values.firstOrNull { it.serialNumber == serialNumberToFind }

        callback.onComplete(deviceInfo)
    }

    /**
     * 지정된 시간 동안 가용한 모든 프론트 카메라 기기를 검색합니다.
     *
     * @param context 서비스 검색을 수행할 Android Context
     * @param timeoutMillis 기기를 검색할 시간
     * @param callback 검색 결과를 받을 콜백 인터페이스
     */
    fun findFrontCamDevices(
        context: Context,
        timeoutMillis: Long,
        callback: FindDevicesCallback
    ) {
        Thread {
            lookupAllDevices(context, timeoutMillis, callback)
        }.start()
    }

    private fun lookupAllDevices(context: Context, timeoutMillis: Long, callback: FindDevicesCallback) {
        val nsdHelper = NsdHelper(context)
        // No latch is set, so this waits the full timeout unless the thread is interrupted.
        nsdHelper.discoverDevices(timeoutMillis)

        callback.onComplete(nsdHelper.foundDevices.values.toTypedArray())
    }

    fun isMirroring(): Boolean = mirrorActivity != null

    fun startMirror(context: Context, option: MirrorOption, targetAddress: String, callback: MirrorCallback?) {
        if (mirrorActivity != null) {
            Log.w("SSClient", "Mirror already running. Ignoring startMirror()")
            callback?.onMirrorFailed(MirrorError.AlreadyRunning)
            return
        }

        // Replaces any earlier callback, so later status events go only to this one.
        this.mirrorCallback = callback

        // MirrorOption과 targetAddress를 extra에 담아 Activity로 전달
        val intent = Intent(context, MirrorActivity::class.java).apply {
            putExtra("target_address", targetAddress)
            putExtra("display_width", option.sourceDisplaySize.width)
            putExtra("display_height", option.sourceDisplaySize.height)
            putExtra("with_audio", option.withAudio)
            // Required when the context is not an Activity, such as an application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun stopMirror() {
        // The finished activity still reports status 5 from onDestroy, which raises
        // onMirrorStopped.
        mirrorActivity?.finish()
        mirrorActivity = null
    }

    fun getVersion(): String {
        return "1.0.2"
    }

    internal fun notifyMirrorStatus(status: Int) {
        // The text begins with ")" to close the parenthesis opened in the log line below. For
        // example, status 9 logs "notifyMirrorStatus(9): Device connection successful".
        var statusText = "): undefined"
        when (status) {
            6 -> {
                statusText = "): mirror started"
            }
            5 -> {
                statusText = "): mirror stopped"
            }
            9 -> {
                statusText = "): Device connection successful"
            }
            4, 13, 14  -> {
                statusText = "): Connection to the device failed"
            }
            10 -> {
                statusText = "): Ping to device successful"
            }
            11 -> {
                statusText = "): Ping to device failed"
            }
            12 -> {
                statusText = "): Disconnected from the device."
            }
        }

        Log.d("SSClient", "notifyMirrorStatus($status$statusText")

        // Codes 9 and 10 are only logged, and 12 counts as a stop. Codes with no branch here raise
        // no callback.
        when (status) {
            6 -> mirrorCallback?.onMirrorStarted()
            5, 12 -> mirrorCallback?.onMirrorStopped()
            4 -> mirrorCallback?.onMirrorFailed(MirrorError.ConnectionFailed)
            11 -> mirrorCallback?.onMirrorFailed(MirrorError.TargetUnreachable)
            13, 14 -> mirrorCallback?.onMirrorFailed(MirrorError.InternalError)
        }
    }

    fun registerMirrorActivity(activity: MirrorActivity?) {
        this.mirrorActivity = activity
    }
}
