/*
 * forceSpeaker switches the audio system to communication mode, routes it to the built-in speaker
 * and resolves whether the routing succeeded. releaseSpeaker clears that route and returns to
 * normal mode. Both use one AudioManager fetched at construction, and the calls should be paired
 * so the mode gets restored.
 */
package ir.valtenex.technician

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SpeakerAudioModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    override fun getName() = "SpeakerAudio"

    @ReactMethod
    fun forceSpeaker(promise: Promise) {
        try {
            // Set before choosing the route, because the communication device applies to audio in
            // communication mode.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

            val selected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // بلندگوی داخلی را به‌عنوان دستگاه ارتباطی انتخاب می‌کنیم.
                val candidate = audioManager.availableCommunicationDevices.firstOrNull { device ->
                    device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                }
                // False when no built-in speaker is listed or the system refuses the device.
                candidate != null && audioManager.setCommunicationDevice(candidate)
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = true
                // Before Android 12 the speakerphone flag reports no result, so success is
                // assumed.
                true
            }

            Log.i(
                "SpeakerAudio",
                "forceSpeaker selected=$selected mode=${audioManager.mode}",
            )
            promise.resolve(selected)
        } catch (error: Exception) {
            Log.e("SpeakerAudio", "forceSpeaker failed", error)
            promise.reject("SPEAKER_ROUTE_FAILED", error)
        }
    }

    @ReactMethod
    fun releaseSpeaker(promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                audioManager.isSpeakerphoneOn = false
            }
            // The mode is reset after the route is cleared, undoing forceSpeaker in reverse order.
            audioManager.mode = AudioManager.MODE_NORMAL
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("SPEAKER_RELEASE_FAILED", error)
        }
    }
}
