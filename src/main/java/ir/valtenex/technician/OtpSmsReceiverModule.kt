/*
 * startListening registers one SMS broadcast receiver, but only when RECEIVE_SMS is granted.
 * stopListening and module teardown remove it. Each broadcast is joined into one text and kept
 * only if it has one of two marker words. It is then scanned for a standalone six-digit run, which
 * is emitted as ValtenexOtpReceived with a code field.
 */
package ir.valtenex.technician

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Telephony
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

// پیامک‌های دریافتی را برای کد تأیید شش‌رقمی بررسی می‌کند و آن را به‌صورت رویداد به JS می‌فرستد.
class OtpSmsReceiverModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * Guards against registering twice and against unregistering a receiver that was never
     * registered, which Android rejects with an exception.
     */
    private var registered = false
    private var listenerCount = 0

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent?) {
            if (intent?.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
            val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            // A long SMS arrives as several parts, so joining them keeps a code split across parts
            // intact; a null part body counts as empty.
            val body = messages.joinToString("") { it.messageBody ?: "" }
            val isValtenex = body.contains("آچارجت", ignoreCase = true) ||
                body.contains("valtenex", ignoreCase = true)
            if (!isValtenex) return
            // The lookarounds reject digits that touch other digits: in 'abc 123456.' the code is
            // 123456, while '1234567' yields nothing. Java's \d matches only ASCII 0-9.
            val code = Regex("""(?<!\d)(\d{6})(?!\d)""").find(body)?.groupValues?.getOrNull(1)
                ?: return
            // With no live JS runtime the code is dropped, not queued.
            if (!context.hasActiveReactInstance()) return
            val payload = Arguments.createMap().apply { putString("code", code) }
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("ValtenexOtpReceived", payload)
        }
    }

    override fun getName() = "OtpSmsReceiver"

    @ReactMethod
    fun startListening() {
        // Without permission it returns silently and JS gets no error.
        if (registered || ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECEIVE_SMS
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val filter = IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).apply { priority = 999 }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The sender must hold BROADCAST_SMS, and Android 13+ requires an explicit export flag
            // because the broadcast comes from outside the app.
            context.registerReceiver(
                receiver, filter, Manifest.permission.BROADCAST_SMS, null, Context.RECEIVER_EXPORTED
            )
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, filter, Manifest.permission.BROADCAST_SMS, null)
        }
        registered = true
    }

    @ReactMethod
    fun stopListening() {
        if (!registered) return
        // Any unregister error is swallowed and the flag is reset anyway, so a later
        // startListening can register again.
        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
        registered = false
    }

    @ReactMethod fun addListener(eventName: String) { listenerCount += 1 }
    @ReactMethod fun removeListeners(count: Int) {
        // The count is clamped at zero: 3 listeners minus 5 gives 0.
        listenerCount = (listenerCount - count).coerceAtLeast(0)
    }

    /**
     * Unregisters so the receiver does not outlive the React instance.
     */
    override fun invalidate() {
        stopListening()
        super.invalidate()
    }
}
