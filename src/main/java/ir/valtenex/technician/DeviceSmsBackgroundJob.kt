/*
 * Runs as a periodic background job that fetches pending SMS jobs from the backend, sends them
 * through the device's default SMS SIM and reports each result back. configure stores the enabled
 * flag and technician id in shared preferences and schedules or cancels the job. onStartJob then
 * runs drain on a worker thread. drain checks settings, permission and the web session, then hands
 * each job to send, which splits the text, waits for per-part sent broadcasts and keeps a receipt
 * per job id so a job is not sent twice.
 */
package ir.valtenex.technician

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.webkit.CookieManager
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class DeviceSmsBackgroundJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // Work runs off the main thread because request and send block. Returning true keeps the
        // job open until jobFinished, which runs after drain whether or not it threw, and asks for
        // no reschedule.
        Thread { try { drain() } catch (_: Exception) {}; jobFinished(params, false) }.start()
        return true
    }
    /**
     * Returning true asks the scheduler to reschedule, but the worker thread is not interrupted.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    /**
     * Sends a GET, or a POST when a body is given, authenticated with the WebView cookie for BASE.
     * Throws when there is no cookie, on a non-2xx status, or when the reply is not a JSON object.
     */
    private fun request(path: String, body: JSONObject? = null): JSONObject {
        val cookie = CookieManager.getInstance().getCookie(BASE) ?: throw IllegalStateException("No app session")
        val connection = URL(BASE + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 12_000
            connection.readTimeout = 18_000
            connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            if (connection.responseCode !in 200..299) throw IllegalStateException("HTTP ${connection.responseCode}")
            return JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            // Runs on every exit, including the throw for a bad status or a parse error.
            connection.disconnect()
        }
    }

    private fun drain() {
        val preferences = getSharedPreferences(PREFS, MODE_PRIVATE)
        val technicianId = preferences.getString("technician_id", "") ?: return
        // Nothing happens unless the job is enabled, SEND_SMS is granted and the id is 36 hex
        // digits or dashes. An unset id is stored as "" and fails that pattern.
        if (!preferences.getBoolean("enabled", false) || ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED || !technicianId.matches(Regex("^[0-9a-fA-F-]{36}$"))) return
        val session = request("/api/auth/session")
        // Stops unless the current web session belongs to this same technician, so a logout or
        // account switch halts sending.
        if (!session.optBoolean("authenticated") || session.optString("actorType") != "technician" || session.optString("actorId") != technicianId) return

        // Handles at most five jobs per run. The loop ends early when the server turns sending
        // off, has no job, or a send is not confirmed.
        repeat(5) {
            val status = request("/api/technician/device-sms?technicianId=$technicianId")
            if (!status.optBoolean("enabled")) return
            val job = status.optJSONObject("job") ?: return
            val jobId = job.optString("id")
            // send answers "sent", "retry" or "unknown".
            val sendResult = send(job.optString("to"), job.optString("text"), jobId)
            val sent = sendResult == "sent"
            // errorCode maps "unknown" to SMS_SEND_UNKNOWN, "retry" to SMS_NETWORK_REJECTED and a
            // success to an empty string.
            request("/api/technician/device-sms", JSONObject()
                .put("action", "result")
                .put("technicianId", technicianId)
                .put("jobId", jobId)
                .put("sent", sent)
                .put("errorCode", if (sendResult == "unknown") "SMS_SEND_UNKNOWN" else if (sent) "" else "SMS_NETWORK_REJECTED")
                .put("error", if (sent) "" else if (sendResult == "unknown") "\u0646\u062a\u06cc\u062c\u0647\u0654 \u0627\u0631\u0633\u0627\u0644 \u067e\u0633\u200c\u0632\u0645\u06cc\u0646\u0647 \u0646\u0627\u0645\u0634\u062e\u0635 \u0627\u0633\u062a\u061b \u0627\u0631\u0633\u0627\u0644 \u062f\u0648\u0628\u0627\u0631\u0647 \u0645\u062a\u0648\u0642\u0641 \u0634\u062f" else "\u0627\u0631\u0633\u0627\u0644 \u0627\u0632 \u0634\u0628\u06a9\u0647 \u062a\u0644\u0641\u0646 \u0647\u0645\u0631\u0627\u0647 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u0645\u06cc\u200c\u0634\u0648\u062f"))
            // After a failed or uncertain send the run stops rather than pulling the next job.
            if (!sent) return
        }
    }

    /**
     * Cuts the text at code-point boundaries into chunks of at most 70 UTF-16 units, or 67 when
     * the whole text is longer than 70. For example, 150 units give 67, 67 and 16.
     */
    private fun split(message: String): ArrayList<String> {
        val limit = if (message.length > 70) 67 else 70
        val parts = ArrayList<String>()
        val current = StringBuilder()
        var count = 0
        var index = 0
        while (index < message.length) {
            val codePoint = Character.codePointAt(message, index)
            val codePointLength = Character.charCount(codePoint)
            // A surrogate pair counts as 2 and is never split. The isNotEmpty check keeps an empty
            // chunk from being added.
            if (count + codePointLength > limit && current.isNotEmpty()) {
                parts.add(current.toString())
                current.setLength(0)
                count = 0
            }
            current.appendCodePoint(codePoint)
            count += codePointLength
            index += codePointLength
        }
        if (current.isNotEmpty()) parts.add(current.toString())
        return parts
    }

    private fun send(to: String, text: String, jobId: String): String {
        // The number must be 09 followed by nine digits. Rejected input returns "unknown" without
        // writing a receipt.
        if (!to.matches(Regex("^09\\d{9}$")) || text.isBlank() || jobId.isBlank()) return "unknown"
        val preferences = getSharedPreferences("valtenex_sms_receipts", MODE_PRIVATE)
        // A stored receipt keeps the same job from being sent twice
        val resultKey = "result_$jobId"
        if (preferences.getString(resultKey, null) == "sent") return "sent"
        // A stored "sending" or "unknown" state means the outcome is uncertain, so the job is
        // reported as unknown instead of being resent.
        if (preferences.getString(resultKey, null) != null) return "unknown"
        val subscriptionId = SubscriptionManager.getDefaultSmsSubscriptionId()
        // This throw happens before the try, so it ends the whole drain run with no report and no
        // receipt.
        if (!SubscriptionManager.isValidSubscriptionId(subscriptionId)) throw IllegalStateException("No default SMS SIM")
        val manager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)
        } else {
            @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }
        val parts = split(text)
        // The random suffix keeps this receiver from matching broadcasts from any other send.
        val action = "$packageName.SMS_BACKGROUND_SENT.${UUID.randomUUID()}"
        val latch = CountDownLatch(parts.size)
        // Int.MIN_VALUE marks a part that has no sent report yet.
        val results = IntArray(parts.size) { Int.MIN_VALUE }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                val index = intent?.getIntExtra("part", -1) ?: -1
                // Unknown indices and repeated reports are ignored, so each part counts the latch
                // down only once.
                if (index !in parts.indices || results[index] != Int.MIN_VALUE) return
                results[index] = resultCode
                latch.countDown()
            }
        }
        val sentIntents = ArrayList<PendingIntent>()
        try {
            ContextCompat.registerReceiver(this, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
            for (index in parts.indices) {
                // The request code and the part extra differ for each index, so every part gets
                // its own PendingIntent.
                sentIntents.add(PendingIntent.getBroadcast(this, index, Intent(action).setPackage(packageName).putExtra("part", index), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }
            // "sending" is committed synchronously before sending. If the process dies mid-send,
            // the next run finds a non-sent receipt and does not resend.
            if (!preferences.edit().putString(resultKey, "sending").commit()) {
                throw IllegalStateException("Could not save SMS receipt")
            }
            // Non-blank text always yields at least one part, so sentIntents[0] exists here.
            if (parts.size <= 1) manager.sendTextMessage(to, null, text, sentIntents[0], null)
            else manager.sendMultipartTextMessage(to, null, parts, sentIntents, null)
            // Waits up to 60 seconds for every part. On a timeout the result is recorded as
            // unknown.
            if (!latch.await(60, TimeUnit.SECONDS)) {
                preferences.edit().putString(resultKey, "unknown").commit()
                return "unknown"
            }
            val allSent = results.all { it == Activity.RESULT_OK }
            if (!allSent) {
                // If some parts went out, "unknown" is stored. If none did, the receipt is removed
                // so a later run can retry the job.
                if (results.any { it == Activity.RESULT_OK }) preferences.edit().putString(resultKey, "unknown").commit()
                else preferences.edit().remove(resultKey).commit()
            } else {
                preferences.edit().putString(resultKey, "sent").commit()
            }
            // A partly sent message is not retried
            return if (allSent) "sent" else if (results.any { it == Activity.RESULT_OK }) "unknown" else "retry"
        } catch (_: Exception) {
            // Any exception, including a failed receipt commit or an SmsManager error, is stored
            // as unknown, which blocks a resend.
            preferences.edit().putString(resultKey, "unknown").commit()
            return "unknown"
        } finally {
            // The receiver is unregistered and the pending intents are cancelled on every exit
            // path.
            try { unregisterReceiver(receiver) } catch (_: Exception) {}
            for (intent in sentIntents) intent.cancel()
        }
    }

    companion object {
        private const val PREFS = "valtenex_sms_background"
        private const val BASE = "https://backend.example"
        /**
         * The same id is used to schedule and to cancel, so scheduling again replaces the existing
         * job.
         */
        private const val JOB_ID = 705_665

        fun configure(context: Context, enabled: Boolean, technicianId: String) {
            // Turning the job off clears the stored technician id. apply writes asynchronously.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", enabled)
                .putString("technician_id", if (enabled) technicianId else "")
                .apply()
            val scheduler = context.getSystemService(JobScheduler::class.java)
            if (enabled && technicianId.isNotBlank()) {
                // Repeats every 15 minutes when any network is available and is persisted across
                // reboots.
                scheduler.schedule(JobInfo.Builder(JOB_ID, ComponentName(context, DeviceSmsBackgroundJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000L)
                    .setPersisted(true)
                    .build())
            } else {
                scheduler.cancel(JOB_ID)
            }
        }
    }
}
