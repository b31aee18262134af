/*
 * Drives AppUpdateModule from the JavaScript side against a backend that serves an APK. It checks
 * the update flow: a download checked by SHA-256, the request for the install-unknown-apps
 * permission, resuming into the system installer through the FileProvider URI, and handling of
 * DownloadManager completion broadcasts. The state between steps lives in AppUpdateInstaller's
 * shared preferences and in the update file. The helpers write these directly to put the module in
 * a later stage without running the earlier ones. Each test starts with the same served file and
 * with install permission off.
 */
package ir.valtenex.technician

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import backend.BackendStandIn
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
  private val update: AppUpdateModule get() = module("AppUpdate")
  private val prefs get() = app.getSharedPreferences(AppUpdateInstaller.PREFS, 0)
  private val file get() = AppUpdateInstaller.updateFile(app)
  /**
   * The bytes the backend serves at the update URL; the hash checks compare against their SHA-256.
   */
  private val newer = File("target/update-2.apk").readBytes()
  private val url = "https://updates.example/downloads/technician-2.apk"
  private val installerUri = "content://ir.valtenex.technician.updateprovider/updates/valtenex-technician-update.apk"

  @Before
  fun updateServed() {
    BackendStandIn.start()
    BackendStandIn.reset()
    BackendStandIn.putUpdateFile("/downloads/technician-2.apk", newer)
    // FileProvider's roots and Robolectric's install permission are static; each test starts afresh.
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
  }

  /**
   * Gives a lowercase hex digest, two digits per byte; the download test uppercases it, so the
   * module is expected to accept either case.
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private fun states() = events("ValtenexUpdateState").map { it["state"] }

  /**
   * Takes the next started activity off Robolectric's queue, so each call consumes one.
   */
  private fun opened(): Pair<String?, String?> = shadowOf(app).nextStartedActivity.let { it.action to it.dataString }

  private fun placeUpdateFile(bytes: ByteArray) {
    file.parentFile!!.mkdirs()
    file.writeBytes(bytes)
  }

  /** The update file, downloaded earlier, waiting for the installer. */
  private fun stored(bytes: ByteArray) {
    placeUpdateFile(bytes)
    // commit rather than apply, so both flags are written before the module reads them.
    prefs.edit().putBoolean(AppUpdateInstaller.KEY_DOWNLOAD_COMPLETE, true).putBoolean(AppUpdateInstaller.KEY_PENDING_INSTALL, true).commit()
  }

  @Test
  fun downloadOpensThePermissionScreen() {
    // The promise resolves to 0.0 before the download ends; the rest of the flow is followed
    // through the ValtenexUpdateState events.
    assertEquals(0.0, call { update.downloadAndInstall(url, sha256(newer).uppercase(), it) }.value)
    waitFor { states().size == 2 }
    assertEquals(listOf("downloading", "permission"), states())
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:ir.valtenex.technician", opened())
    assertArrayEquals(newer, file.readBytes())
    val size = newer.size.toDouble()
    // Once the download is done, both byte counts equal the file size, as doubles because bridge
    // maps hold numbers that way.
    assertEquals(mapOf("downloadedBytes" to size, "totalBytes" to size), call(update::getDownloadProgress).value)
  }

  @Test
  fun resumeOpensTheInstaller() {
    stored(newer)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("installing", call(update::resumeInstall).value)
    assertEquals(Intent.ACTION_INSTALL_PACKAGE to installerUri, opened())
  }

  @Test
  fun onlyVerifiedNewerUpdatesAreKept() {
    // Each URL differs from the accepted one in one way: the scheme, the host, or a path outside
    // /downloads/.
    for (bad in listOf("http://updates.example/downloads/a.apk", "https://example.org/downloads/a.apk", "https://updates.example/a.apk")) {
      assertEquals("INVALID_UPDATE_URL", call { update.downloadAndInstall(bad, sha256(newer), it) }.code)
    }
    // A value too short to be a SHA-256 digest gets its own error code.
    assertEquals("INVALID_UPDATE_HASH", call { update.downloadAndInstall(url, "abc", it) }.code)
    // A hash that doesn't match leaves no file.
    call { update.downloadAndInstall(url, sha256(byteArrayOf(1)), it) }
    waitFor { "error" in states() }
    // The .part file is checked too, so a rejected download must not leave a partial file behind.
    assertFalse(file.exists() || File(file.path + ".part").exists())
    assertFalse(prefs.getBoolean(AppUpdateInstaller.KEY_PENDING_INSTALL, true))
    // An APK that is not newer than the installed app is removed.
    stored(File("target/update-1.apk").readBytes())
    // resumeInstall reports missing and the stored file is deleted when the APK does not qualify.
    assertEquals("missing", call(update::resumeInstall).value)
    assertFalse(file.exists())
  }

  /**
   * Fakes a DownloadManager job that has already ended with the given status. It stores that job's
   * id as the download the app waits for, with an install pending.
   */
  private fun finishedDownload(status: Int): Long {
    val downloads = app.getSystemService(DownloadManager::class.java)
    val id = downloads.enqueue(DownloadManager.Request(Uri.parse(url)))
    Shadow.extract<ShadowDownloadManager.ShadowRequest>(Shadow.extract<ShadowDownloadManager>(downloads).getRequest(id)).status = status
    prefs.edit().putLong(AppUpdateInstaller.KEY_DOWNLOAD_ID, id).putBoolean(AppUpdateInstaller.KEY_PENDING_INSTALL, true).commit()
    return id
  }

  /**
   * waitFor with a condition that is already true runs the main looper once, so the receiver
   * handles the broadcast before this returns.
   */
  private fun downloadComplete(id: Long) = app.sendBroadcast(
    Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id),
  ).also { waitFor { true } }

  @Test
  fun finishedSystemDownloadOpensTheInstaller() {
    placeUpdateFile(newer)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    downloadComplete(finishedDownload(DownloadManager.STATUS_SUCCESSFUL))
    val install = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_INSTALL_PACKAGE to installerUri, install.action to install.dataString)
    // The flag is masked out of the other flags, so only its presence is checked.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  @Test
  fun anotherDownloadIsIgnoredAndAFailedOneClearsThePendingInstall() {
    val id = finishedDownload(DownloadManager.STATUS_FAILED)
    // A completion for an id other than the stored one leaves the pending install set.
    downloadComplete(id + 1)
    assertEquals(true, prefs.getBoolean(AppUpdateInstaller.KEY_PENDING_INSTALL, false))
    downloadComplete(id)
    assertEquals(false, prefs.getBoolean(AppUpdateInstaller.KEY_PENDING_INSTALL, true))
    // A failed download clears the pending flag and opens no installer.
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
