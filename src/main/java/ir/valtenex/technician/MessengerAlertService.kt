/*
 * Runs a foreground service whose worker thread polls the server for new messenger items and posts
 * each unseen one as a notification. configure writes the enabled flag and technician id to shared
 * preferences and then starts or stops the service. onStartCommand and the worker re-read those
 * preferences, which are the only state shared with callers. A cursor and a capped list of
 * notified ids are also stored per technician, so progress survives restarts.
 */
package ir.valtenex.technician

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Authenticated foreground poller. New messenger items become native Android
 * notifications; opening one enters Messenger.
 */
class MessengerAlertService : Service() {
  private var worker: Thread? = null
  /**
   * Volatile because the worker reads it in its loop while onStartCommand and onDestroy write it
   * on the main thread. It also keeps a second worker from starting.
   */
  @Volatile private var running = false

  companion object {
    private const val PREFS = "valtenex_messenger_alerts"
    private const val BASE = "https://abzarak.example"
    private const val SERVICE_CHANNEL = "valtenex_messenger_connection"
    private const val ALERT_CHANNEL = "valtenex_messenger_messages"
    private const val CALL_CHANNEL = "valtenex_messenger_calls"
    private const val ONGOING_ID = 705681

    fun configure(context: Context, enabled: Boolean, technicianId: String) {
      context.getSharedPreferences(PREFS, MODE_PRIVATE)
        .edit()
        .putBoolean("enabled", enabled)
        .putString("technician_id", if (enabled) technicianId else "")
        .apply()
      val intent = Intent(context, MessengerAlertService::class.java)
      if (enabled && technicianId.isNotBlank()) {
        ContextCompat.startForegroundService(context, intent)
      } else {
        context.stopService(intent)
      }
    }
  }

  override fun onCreate() {
    super.onCreate()
    val manager = getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(
        NotificationChannel(SERVICE_CHANNEL, "اتصال پیام‌رسان", NotificationManager.IMPORTANCE_LOW),
      )
      manager.createNotificationChannel(
        NotificationChannel(ALERT_CHANNEL, "پیام‌های ابزارک", NotificationManager.IMPORTANCE_HIGH),
      )
      manager.createNotificationChannel(
        NotificationChannel(CALL_CHANNEL, "تماس‌های پیام‌رسان ابزارک", NotificationManager.IMPORTANCE_HIGH),
      )
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val preferences = getSharedPreferences(PREFS, MODE_PRIVATE)
    // Re-checks the preferences because the system may restart this sticky service after configure
    // has disabled it.
    if (!preferences.getBoolean("enabled", false) || preferences.getString("technician_id", "").isNullOrBlank()) {
      stopSelf()
      return START_NOT_STICKY
    }
    val launch =
      PendingIntent.getActivity(
        this,
        0,
        packageManager.getLaunchIntentForPackage(packageName),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    val notification = NotificationCompat.Builder(this, SERVICE_CHANNEL)
      .setSmallIcon(android.R.drawable.ic_dialog_email)
      .setContentTitle("پیام‌رسان ابزارک فعال است")
      .setContentText("پیام‌های همکاران را دریافت می‌کنید")
      .setContentIntent(launch)
      .setOngoing(true)
      .setSilent(true)
      .build()
    // startForeground runs on every start command, since the service may have been launched with
    // startForegroundService. From API 34 it also passes the remote messaging type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(ONGOING_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
    } else {
      startForeground(ONGOING_ID, notification)
    }
    // A repeated start command only refreshes the ongoing notification; the flag ensures there is
    // a single worker thread.
    if (!running) {
      running = true
      worker =
        Thread {
          while (running) {
            val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
            val technicianId = prefs.getString("technician_id", "") ?: ""
            // The id must be exactly 36 hex or dash characters, as in a UUID, because it goes into
            // the query string unencoded. Anything else ends both the loop and the service.
            if (!prefs.getBoolean("enabled", false) || !Regex("^[0-9a-fA-F-]{36}$").matches(technicianId)) {
              running = false
              stopSelf()
              return@Thread
            }
            try {
              val key = "cursor_$technicianId"
              val seenKey = "seen_$technicianId"
              val seen = JSONArray(prefs.getString(seenKey, "[]") ?: "[]")
              // A LinkedHashSet keeps the stored insertion order, so eviction always drops the
              // oldest id.
              val seenIds = LinkedHashSet<String>()
              for (index in 0 until seen.length()) seenIds.add(seen.optString(index))
              val after = prefs.getString(key, null) ?: "baseline"
              val batch = request(after, technicianId)
              if (batch.optBoolean("success")) {
                val data = batch.optJSONArray("data")
                for (index in 0 until (data?.length() ?: 0)) {
                  val item = data!!.getJSONObject(index)
                  val id = item.optString("id")
                  // Seen ids are skipped, so a batch re-sent after a failed round does not notify
                  // twice. For example, with seen [a, b] and a batch of [a, c], only c is
                  // notified.
                  if (id.isBlank() || seenIds.contains(id)) continue
                  seenIds.add(id)
                  // The cap is 256: adding the 257th id evicts the first, oldest one. commit then
                  // writes the list synchronously, before the notification is posted.
                  while (seenIds.size > 256) seenIds.remove(seenIds.first())
                  prefs.edit().putString(seenKey, JSONArray(seenIds.toList()).toString()).commit()
                  val sender = item.optString("sender_name", "همکار")
                  val kind = item.optString("media_kind")
                  val body = if (kind.isNotEmpty()) {
                    when { 
                      kind == "call" && item.optString("call_mode") == "video" -> "تماس تصویری ورودی" 
                      kind == "call" -> "تماس صوتی ورودی" 
                      kind == "image" -> "عکس فرستاد" 
                      kind == "video" -> "ویدئو فرستاد" 
                      kind == "audio" -> "پیام صوتی فرستاد" 
                      else -> "فایل فرستاد" 
                    } 
                  } else {
                    item.optString("body", "پیام جدید")
                  }
                  // The deep link always carries the conversation id, but carries the item id as
                  // callId only for calls. The clear-top and single-top flags reuse an existing
                  // MainActivity instead of stacking a new one.
                  val uri = Uri.parse("valtenex-technician:///?messenger=1&conversationId=${item.optString("conversation_id")}&callId=${if (kind == "call") id else ""}")
                  val open = Intent(Intent.ACTION_VIEW, uri, this, MainActivity::class.java).apply {
                    this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                  }
                  val pendingOpen =
                    PendingIntent.getActivity(this, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                  val alert = NotificationCompat.Builder(this, if (kind == "call") CALL_CHANNEL else ALERT_CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentTitle(sender)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(pendingOpen)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(if (kind == "call") NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
                    .setTimeoutAfter(if (kind == "call") 75_000L else 0L)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .build()
                  getSystemService(NotificationManager::class.java).notify(id.hashCode(), alert)
                }
                // The cursor advances only after a successful batch. After an exception it stays
                // put, and the same range is requested again in the next round.
                val next = batch.optString("cursor")
                if (next.isNotBlank()) prefs.edit().putString(key, next).apply()
              }
            } catch (_: Exception) {
              // Session/network failures simply retry on the next round.
            }
            try {
              // Each round is one request followed by an 8 second wait; an interrupt from
              // onDestroy breaks out of the wait at once.
              Thread.sleep(8_000)
            } catch (_: InterruptedException) {
              break
            }
          }
          running = false
          stopSelf()
        }
      worker?.name = "AbzarakMessengerAlerts"
      worker?.start()
    }
    // START_STICKY lets the system recreate the service after it is killed, and onStartCommand
    // then re-validates the stored settings.
    return START_STICKY
  }

  /**
   * Fetches one batch after the given cursor using the WebView cookie stored for the base address.
   * It throws when there is no such cookie or the status is not 2xx, and the worker retries those
   * failures after its wait.
   */
  private fun request(after: String, technicianId: String): JSONObject {
    val cookie = CookieManager.getInstance().getCookie(BASE) ?: throw IllegalStateException("No session")
    val path = "/api/technician/messenger?technicianId=$technicianId&view=alerts&after=${URLEncoder.encode(after, "UTF-8")}"
    val connection = URL("$BASE$path").openConnection() as HttpURLConnection
    return try {
      connection.connectTimeout = 8_000
      connection.readTimeout = 10_000
      connection.setRequestProperty("Cookie", cookie)
      connection.setRequestProperty("Accept", "application/json")
      if (connection.responseCode !in 200..299) throw IllegalStateException("HTTP ${connection.responseCode}")
      JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
    } finally {
      connection.disconnect()
    }
  }

  override fun onDestroy() {
    // Both steps end the worker: the flag at its next loop check, and the interrupt during its
    // sleep.
    running = false
    worker?.interrupt()
    worker = null
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
