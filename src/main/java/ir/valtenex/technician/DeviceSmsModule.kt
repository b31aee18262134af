/*
 * Sends one SMS per job from a React Native module through the default SMS SIM, and saves each
 * job's outcome in private SharedPreferences so that a repeated call never resends a text that may
 * already have gone out. sendText validates its inputs and checks the saved receipt. It then posts
 * the real work to the main thread, which checks the receipt again, splits the text with
 * messageParts, listens for one sent broadcast per part, marks the job "sending" and hands the
 * parts to SmsManager. The receiver or a 60-second timeout calls finish, which removes the
 * receiver, timeout and pending intents, updates the receipt and settles the promise exactly once.
 */
package ir.valtenex.technician

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.UUID

class DeviceSmsModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * The module is reached from JavaScript under this name.
     */
    override fun getName(): String = "DeviceSms"

    /**
     * Resolves true once DeviceSmsBackgroundJob.configure returns, and rejects with
     * SMS_BACKGROUND_SETUP_FAILED on any exception from it.
     */
    @ReactMethod
    fun setBackgroundSyncEnabled(enabled: Boolean, technicianId: String, promise: Promise) {
        try {
            DeviceSmsBackgroundJob.configure(context, enabled, technicianId)
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("SMS_BACKGROUND_SETUP_FAILED", error.message, error)
        }
    }

    /**
     * Splits the text into chunks counted in UTF-16 chars: at most 70 when the whole text fits in
     * 70, otherwise at most 67 per chunk. A 150-char text gives parts of 67, 67 and 16, while a
     * 70-char text stays one part. A surrogate pair is never split: with 66 chars in a part, a
     * pair makes 68 > 67 and starts a new part.
     */
    private fun messageParts(message: String): ArrayList<String> {
        val limit = if (message.length > 70) 67 else 70
        val parts = ArrayList<String>()
        val part = StringBuilder()
        var partLength = 0
        var index = 0
        while (index < message.length) {
            val codePoint = Character.codePointAt(message, index)
            val codePointLength = Character.charCount(codePoint)
            if (partLength + codePointLength > limit && part.isNotEmpty()) {
                parts.add(part.toString())
                part.setLength(0)
                partLength = 0
            }
            part.appendCodePoint(codePoint)
            partLength += codePointLength
            index += codePointLength
        }
        if (part.isNotEmpty()) parts.add(part.toString())
        return parts
    }

    @ReactMethod
    fun sendText(phone: String, message: String, jobId: String, promise: Promise) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            promise.reject("SMS_PERMISSION_DENIED", "مجوز ارسال پیامک فعال نیست")
            return
        }
        // Accepts only 11 digits starting with 09, so "+98" prefixes, spaces or dashes are
        // rejected.
        if (!phone.matches(Regex("^09\\d{9}$"))) {
            promise.reject("SMS_INVALID_PHONE", "شماره مقصد معتبر نیست")
            return
        }
        if (message.isBlank()) {
            promise.reject("SMS_EMPTY_MESSAGE", "متن پیامک خالی است")
            return
        }
        if (jobId.isBlank()) {
            promise.reject("SMS_INVALID_JOB", "شناسه پیامک معتبر نیست")
            return
        }

        // Holds one entry per job under "result_<jobId>": "sending", "sent" or "unknown". The
        // entry is removed after a failure that is known not to have sent anything.
        val receipts = context.getSharedPreferences("valtenex_sms_receipts", Context.MODE_PRIVATE)
        val resultKey = "result_$jobId"
        // "sent" resolves again without resending. "sending" and "unknown" block an automatic
        // resend because the carrier may already have the text. No entry means a fresh send.
        // Settles the promise from the receipt of an earlier call for this job and returns true, or
        // returns false when there is none.
        fun settledByReceipt(): Boolean {
            when (receipts.getString(resultKey, null)) {
                "sent" -> {
                    promise.resolve(true)
                    return true
                }
                "sending" -> {
                    promise.reject(
                        "SMS_SEND_UNKNOWN",
                        "نتیجه ارسال قبلی مشخص نیست؛ برای جلوگیری از پیامک تکراری، ارسال خودکار متوقف شد"
                    )
                    return true
                }
                "unknown" -> {
                    promise.reject(
                        "SMS_SEND_UNKNOWN",
                        "نتیجه ارسال قبلی مشخص نیست؛ برای جلوگیری از پیامک تکراری، ارسال خودکار متوقف شد"
                    )
                    return true
                }
            }
            return false
        }
        // This first check runs on the calling thread, before any SIM lookup.
        if (settledByReceipt()) return
        val subscriptionId = try {
            SubscriptionManager.getDefaultSmsSubscriptionId()
        } catch (_: SecurityException) {
            promise.reject(
                "SMS_SIM_PERMISSION",
                "دسترسی به سیم‌کارت پیش‌فرض برقرار نیست؛ تنظیمات سیم‌کارت گوشی را بررسی کنید"
            )
            return
        }
        // An invalid id means the phone has no default SIM chosen for SMS.
        if (!SubscriptionManager.isValidSubscriptionId(subscriptionId)) {
            promise.reject(
                "SMS_NO_DEFAULT_SIM",
                "در تنظیمات گوشی، سیم‌کارت پیش‌فرض ارسال پیامک را انتخاب کنید"
            )
            return
        }
        // All sending work runs on the main looper, so sends for different jobs never interleave
        // their receipt checks and writes.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            // Another call for the same job may have passed the check above before this task ran.
            // These tasks run one at a time, and one that sends saves its "sending" mark before it
            // ends, so only the first of them sends.
            if (settledByReceipt()) return@post
            val manager = try {
                // API 31 and later obtain the manager from the system service, while older
                // releases use the static factory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    context.getSystemService(SmsManager::class.java)
                        .createForSubscriptionId(subscriptionId)
                } else {
                    @Suppress("DEPRECATION")
                    SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
                }
            } catch (_: Exception) {
                promise.reject("SMS_UNAVAILABLE", "سامانه پیامک روی این گوشی در دسترس نیست")
                return@post
            }

            val parts = messageParts(message)
            // A fresh action per send keeps sent broadcasts from another send from reaching this
            // receiver.
            val action = "${context.packageName}.SMS_SENT.${UUID.randomUUID()}"
            // Maps each part index to its first reported result code, in arrival order.
            val results = linkedMapOf<Int, Int>()
            val pendingIntents = ArrayList<PendingIntent>()
            var registered = false
            var finished = false
            lateinit var timeout: Runnable
            lateinit var receiver: BroadcastReceiver
            // Runs only once per send. It stops the timeout, unregisters the receiver and cancels
            // the pending intents before writing the receipt, so a late broadcast or timeout
            // cannot settle the promise a second time.
            fun finish(success: Boolean, code: String = "", errorMessage: String = "") {
                if (finished) return
                finished = true
                handler.removeCallbacks(timeout)
                if (registered) {
                    try {
                        context.unregisterReceiver(receiver)
                    } catch (_: Exception) {
                    }
                }
                pendingIntents.forEach { it.cancel() }
                if (success) {
                    // commit writes synchronously, so the receipt is stored before the promise
                    // settles.
                    receipts.edit().putString(resultKey, "sent").commit()
                    promise.resolve(true)
                } else {
                    // Only an uncertain outcome keeps a blocking "unknown" entry. Any other
                    // failure clears the key so the same job can be sent again.
                    if (code == "SMS_SEND_UNKNOWN") {
                        receipts.edit().putString(resultKey, "unknown").commit()
                    } else {
                        receipts.edit().remove(resultKey).commit()
                    }
                    promise.reject(code, errorMessage)
                }
            }

            // Fires when not every part reports back within the delay set below. It is treated as
            // uncertain because the carrier may have accepted some parts.
            timeout = Runnable {
                finish(
                    false,
                    "SMS_SEND_UNKNOWN",
                    "نتیجه ارسال از شبکه دریافت نشد؛ برای جلوگیری از ارسال تکراری، پیامک نیاز به بررسی دارد"
                )
            }

            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // A missing extra gives -1, which fails the index check. Repeated broadcasts
                    // for a part that already reported are ignored.
                    val index = intent?.getIntExtra("part", -1) ?: -1
                    if (finished || index !in parts.indices || results.containsKey(index)) return
                    results[index] = resultCode
                    if (results.size != parts.size) return
                    // Once every part has reported: all OK means sent; some OK means uncertain;
                    // none OK means rejected. For example, with three parts reporting OK, OK and
                    // NO_SERVICE, successCount is 2, which gives SMS_SEND_UNKNOWN.
                    val successCount = results.values.count { it == Activity.RESULT_OK }
                    if (successCount == parts.size) {
                        finish(true)
                        return
                    }
                    if (successCount > 0) {
                        finish(
                            false,
                            "SMS_SEND_UNKNOWN",
                            "تنها بخشی از پیامک ارسال شد؛ وضعیت این پیامک باید بررسی شود"
                        )
                        return
                    }
                    // This is the code that arrived first, not necessarily the code for part 0.
                    val code = results.values.first()
                    val detail = when (code) {
                        SmsManager.RESULT_ERROR_RADIO_OFF ->
                            "آنتن گوشی خاموش است؛ حالت پرواز و سیم‌کارت را بررسی کنید"
                        SmsManager.RESULT_ERROR_NO_SERVICE ->
                            "سیم‌کارت به شبکه تلفن همراه متصل نیست"
                        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED ->
                            "محدودیت ارسال پیامک گوشی یا اپراتور فعال شده است"
                        else ->
                            "ارسال پیامک از سیم‌کارت انجام نشد؛ اعتبار خط و سیم‌کارت پیش‌فرض را بررسی کنید (کد $code)"
                    }
                    finish(false, "SMS_NETWORK_REJECTED", detail)
                }
            }

            try {
                // The receiver is not exported, and each intent is addressed to this package.
                ContextCompat.registerReceiver(
                    context,
                    receiver,
                    IntentFilter(action),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
                registered = true
                // Uses the part index as the request code because extras do not tell
                // PendingIntents apart. Without it, every part would share one intent and report
                // the same index.
                parts.indices.forEach { index ->
                    pendingIntents.add(
                        PendingIntent.getBroadcast(
                            context,
                            index,
                            Intent(action).setPackage(context.packageName).putExtra("part", index),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                }
                // Persist before handing anything to telephony. If the app dies
                // after a carrier accepts the SMS, this prevents an automatic retry.
                val started = receipts.edit().putString(resultKey, "sending").commit()
                // If the mark could not be saved, nothing has been sent yet, so finish clears the
                // key.
                if (!started) {
                    finish(false, "SMS_STORAGE_FAILED", "ثبت وضعیت پیامک روی گوشی انجام نشد")
                    return@post
                }
                // The timeout is armed before sending, so a send call that never calls back still
                // ends in finish.
                handler.postDelayed(timeout, 60_000L)
                if (parts.size > 1) {
                    // Passes one sent intent per part and no delivery intents, so only the sent
                    // results are tracked.
                    manager.sendMultipartTextMessage(phone, null, parts, pendingIntents, null)
                } else {
                    // A single part always holds the whole message, so the original text is sent.
                    manager.sendTextMessage(phone, null, message, pendingIntents.first(), null)
                }
            } catch (_: SecurityException) {
                // Even after the "sending" mark, a permission failure clears the receipt.
                finish(false, "SMS_PERMISSION_DENIED", "مجوز ارسال پیامک در تنظیمات گوشی فعال نیست")
            } catch (_: Exception) {
                // Any other exception may have happened after telephony accepted some parts, so
                // the job is marked "unknown" rather than left open to a retry.
                finish(
                    false,
                    "SMS_SEND_UNKNOWN",
                    "ارسال پیامک کامل نشد؛ وضعیت پیامک را پیش از تلاش دوباره بررسی کنید"
                )
            }
        }
    }
}
