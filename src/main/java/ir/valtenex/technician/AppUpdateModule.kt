/*
 * Exposes an update module to JavaScript that downloads an APK from one fixed HTTPS host on a
 * background thread, checks its byte count and SHA-256, then hands the file to AppUpdateInstaller.
 * Download state is kept in the SharedPreferences file named by AppUpdateInstaller, where
 * getDownloadProgress reads it back. Progress and errors reach JS as ValtenexUpdateState events. A
 * volatile flag stops a second call from starting while a download thread runs. The download
 * promise resolves as soon as that thread starts, not when the download finishes.
 */
package ir.valtenex.technician

import android.app.DownloadManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Downloads verified APK updates and reports download and install state to JS. */
class AppUpdateModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  override fun getName(): String = "AppUpdate"

  private val preferences = context.getSharedPreferences(AppUpdateInstaller.PREFS, Context.MODE_PRIVATE)
  /**
   * Used to run openInstaller on the main thread once the background download succeeds.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Set before the worker thread starts and cleared in its finally block, or in the outer catch if
   * startup fails.
   */
  @Volatile private var activeDownload = false

  private fun emit(state: String, message: String) {
    // With no live React instance the event is dropped rather than queued, so JS only learns
    // missed states by polling.
    if (!context.hasActiveReactInstance()) return
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
      "ValtenexUpdateState",
      Arguments.createMap().apply {
        putString("state", state)
        putString("message", message)
      },
    )
  }

  private fun openInstaller(): String {
    // Falls back to the application context when no activity is in the foreground.
    val activity = context.currentActivity ?: context
    return AppUpdateInstaller.open(activity) { state, message -> emit(state, message) }
  }

  /**
   * No-op hooks that the JS event emitter calls when listeners are added or removed.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

  @ReactMethod
  fun downloadAndInstall(url: String, expectedSha256: String, promise: Promise) {
    try {
      val uri = URL(url)
      // Only https URLs on this exact host under /downloads/ are accepted; any other URL rejects
      // before state is touched.
      if (uri.protocol != "https" || uri.host != "updates.example" ||
        !uri.path.startsWith("/downloads/")
      ) {
        promise.reject("INVALID_UPDATE_URL", "آدرس نسخه جدید معتبر نیست")
        return
      }
      // The hash must be exactly 64 hex characters, the length of a SHA-256 digest in hex; case is
      // ignored when it is compared later.
      if (!Regex("^[0-9a-fA-F]{64}$").matches(expectedSha256)) {
        promise.reject("INVALID_UPDATE_HASH", "اثر انگشت نسخه جدید معتبر نیست")
        return
      }
      // A call made while a download runs resolves with 0.0 and does not start a second thread.
      if (activeDownload) {
        promise.resolve(0.0)
        return
      }
      activeDownload = true

      val downloads = context
        .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
      val previousId = preferences.getLong(AppUpdateInstaller.KEY_DOWNLOAD_ID, -1L)
      // Drops any earlier DownloadManager entry and the old update file so stale data cannot be
      // installed.
      if (previousId > 0L) downloads.remove(previousId)
      val target = AppUpdateInstaller.updateFile(context)
      if (target.exists()) target.delete()
      preferences.edit()
        .putLong(AppUpdateInstaller.KEY_DOWNLOAD_ID, -1L)
        .putLong("downloaded_bytes", 0L)
        .putLong("total_bytes", 0L)
        .putBoolean(AppUpdateInstaller.KEY_DOWNLOAD_COMPLETE, false)
        .putBoolean(AppUpdateInstaller.KEY_PENDING_INSTALL, true)
        .apply()
      emit("downloading", "دانلود نسخه جدید آغاز شد")

      Thread {
        // Bytes go to a .part file next to the target, and only a copy that passes the size and
        // hash checks is renamed into place.
        val partialFile = File(target.parentFile, "${target.name}.part")
        var connection: HttpURLConnection? = null
        try {
          if (partialFile.exists()) partialFile.delete()
          connection = (uri.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            // Redirects are not followed, so a 3xx answer fails the HTTP 200 check and the host
            // check applies to the server actually read.
            instanceFollowRedirects = false
            // Asks for no compression so the byte count and hash cover the raw file and can match
            // Content-Length.
            setRequestProperty("Accept-Encoding", "identity")
          }
          if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IllegalStateException("HTTP ${connection.responseCode}")
          }
          val expectedBytes = connection.contentLengthLong
          // Anything under 10 MiB (10485760 bytes) is rejected, including an unknown length, which
          // contentLengthLong reports as -1.
          if (expectedBytes < 10L * 1024L * 1024L) {
            throw IllegalStateException("حجم فایل نسخه معتبر نیست")
          }
          preferences.edit().putLong("total_bytes", expectedBytes).apply()

          val digest = MessageDigest.getInstance("SHA-256")
          var downloadedBytes = 0L
          connection.inputStream.use { input ->
            FileOutputStream(partialFile).use { output ->
              val buffer = ByteArray(128 * 1024)
              while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                downloadedBytes += read
                // True only on the read that crosses a 1 MiB boundary: with 128 KiB reads, the 8th
                // brings the total to 1048576, and 1048576 % 1048576 = 0 is less than 131072, so
                // progress is saved about once per MiB.
                if (downloadedBytes % (1024 * 1024) < read.toLong()) {
                  preferences.edit().putLong("downloaded_bytes", downloadedBytes).apply()
                }
              }
              // Forces the bytes to disk before the rename so the target never points at unflushed
              // data.
              output.fd.sync()
            }
          }
          preferences.edit().putLong("downloaded_bytes", downloadedBytes).apply()
          // Masking with 0xff keeps negative bytes from sign-extending, so byte -1 formats as "ff"
          // rather than a longer string.
          val actualHash = digest.digest().joinToString("") { byte ->
            "%02x".format(byte.toInt() and 0xff)
          }
          if (downloadedBytes != expectedBytes ||
            !actualHash.equals(expectedSha256, ignoreCase = true)
          ) {
            throw IllegalStateException("فایل دانلودشده ناقص یا نامعتبر است")
          }
          if (!partialFile.renameTo(target)) {
            throw IllegalStateException("ذخیره فایل نسخه جدید انجام نشد")
          }
          preferences.edit().putBoolean(AppUpdateInstaller.KEY_DOWNLOAD_COMPLETE, true).apply()
          // The installer is opened on the main thread, and any failure is reported as an error
          // event because the promise has already resolved.
          mainHandler.post {
            try {
              openInstaller()
            } catch (error: Exception) {
              emit("error", "باز کردن نصب انجام نشد: ${error.message ?: "خطای اندروید"}")
            }
          }
        } catch (error: Exception) {
          // On any failure the partial file is removed and both flags are cleared, so
          // resumeInstall has nothing stale to open.
          partialFile.delete()
          preferences.edit()
            .putBoolean(AppUpdateInstaller.KEY_DOWNLOAD_COMPLETE, false)
            .putBoolean(AppUpdateInstaller.KEY_PENDING_INSTALL, false)
            .apply()
          emit("error", "دانلود نسخه انجام نشد: ${error.message ?: "اتصال را بررسی کنید"}")
        } finally {
          connection?.disconnect()
          activeDownload = false
        }
      }.start()
      // Resolves right after the thread starts; completion and failure arrive only as events.
      promise.resolve(0.0)
    } catch (error: Exception) {
      // Reached if URL parsing or setup throws, which can happen after the flag was set, so it is
      // cleared here.
      activeDownload = false
      promise.reject("UPDATE_DOWNLOAD_FAILED", "دانلود نسخه جدید آغاز نشد", error)
    }
  }

  @ReactMethod
  fun resumeInstall(promise: Promise) {
    try {
      promise.resolve(openInstaller())
    } catch (error: Exception) {
      promise.reject("UPDATE_INSTALL_FAILED", "صفحه نصب باز نشد", error)
    }
  }

  @ReactMethod
  fun getDownloadProgress(promise: Promise) {
    try {
      val id = preferences.getLong(AppUpdateInstaller.KEY_DOWNLOAD_ID, -1L)
      val result = Arguments.createMap()
      result.putDouble("downloadedBytes", preferences.getLong("downloaded_bytes", 0L).toDouble())
      result.putDouble("totalBytes", preferences.getLong("total_bytes", 0L).toDouble())
      // Values saved by the download loop are the default; a stored DownloadManager id above 0
      // whose row exists overrides both values.
      if (id > 0L) {
        val downloads = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloads.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
          if (cursor.moveToFirst()) {
            result.putDouble(
              "downloadedBytes",
              cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                .toDouble(),
            )
            result.putDouble(
              "totalBytes",
              cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                .toDouble(),
            )
          }
        }
      }
      promise.resolve(result)
    } catch (error: Exception) {
      promise.reject("UPDATE_PROGRESS_FAILED", "پیشرفت دانلود خوانده نشد", error)
    }
  }
}
