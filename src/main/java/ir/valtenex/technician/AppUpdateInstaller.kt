/*
 * Decides whether a downloaded update APK can be installed, and if so opens the system installer.
 * open reads the preferences written by AppUpdateDownloadReceiver and, if completion is not
 * recorded yet, asks DownloadManager for the row's status. It then checks the file, its package
 * name and its version code before asking for install permission or starting the install screen.
 * Every path returns a status string, and when notify is given it passes the same code plus a
 * message for the user. Failed checks reset the stored id, so later calls return "missing" until a
 * new download is recorded.
 */
package ir.valtenex.technician

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

object AppUpdateInstaller {
    private const val FILE_NAME = "valtenex-technician-update.apk"
    const val PREFS = "valtenex_app_update"
    const val KEY_PENDING_INSTALL = "pending_install"
    const val KEY_DOWNLOAD_ID = "download_id"
    const val KEY_DOWNLOAD_COMPLETE = "download_complete"
    /**
     * This path is the file that open checks and then shares through FileProvider.
     */
    fun updateFile(context: Context): File = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FILE_NAME)

    /**
     * getPackageInfo for the app's own package can throw, and the receiver catches this as a
     * generic Exception.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun open(context: Context, notify: ((String, String) -> Unit)? = null): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val file = updateFile(context)
        if (!prefs.getBoolean(KEY_DOWNLOAD_COMPLETE, false)) {
            val id = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
            // An id of zero or less means no download was recorded, or it was reset after a
            // failure.
            if (id <= 0L) {
                return "missing"
            }
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // A missing row yields -1, which is handled the same way as STATUS_FAILED.
            val status = manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                if (!cursor.moveToFirst()) -1 else cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            }
            when (status) {
                // Success records completion, and execution continues to the file checks below.
                DownloadManager.STATUS_SUCCESSFUL -> prefs.edit().putBoolean(KEY_DOWNLOAD_COMPLETE, true).apply()
                DownloadManager.STATUS_PAUSED -> {
                    notify?.invoke("downloading", "دانلود موقتاً متوقف شده است؛ اتصال اینترنت را بررسی کنید.")
                    return "downloading"
                }
                DownloadManager.STATUS_FAILED, -1 -> {
                    // Resetting the id to -1 makes the next call return "missing" at once instead
                    // of querying a dead download.
                    prefs.edit().putBoolean(KEY_PENDING_INSTALL, false).putLong(KEY_DOWNLOAD_ID, -1L).apply()
                    notify?.invoke("error", "دانلود نسخه کامل نشد. اتصال اینترنت و فضای خالی گوشی را بررسی کنید و دوباره بزنید.")
                    return "error"
                }
                else -> {
                    notify?.invoke("downloading", "دانلود نسخه جدید هنوز کامل نشده است")
                    return "downloading"
                }
            }
        }
        // A zero-length file counts as missing, just like an absent one.
        if (!file.exists() || file.length() == 0L) {
            notify?.invoke("error", "فایل نسخه جدید پیدا نشد؛ دانلود را دوباره آغاز کنید")
            return "missing"
        }
        val packageInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        // Rejects an archive that cannot be parsed or that belongs to a different package.
        if (packageInfo == null || packageInfo.packageName != context.packageName) {
            prefs.edit().putBoolean(KEY_DOWNLOAD_COMPLETE, false).putLong(KEY_DOWNLOAD_ID, -1L).apply()
            notify?.invoke("error", "فایل دانلودشده معتبر نیست؛ دوباره دانلود کنید.")
            return "error"
        }
        val installedInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28; older devices fall back to the int versionCode.
        val downloadedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        val installedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installedInfo.longVersionCode else @Suppress("DEPRECATION") installedInfo.versionCode.toLong()
        // A downloaded APK that is not newer than the installed app is stale.
        if (downloadedVersion <= installedVersion) {
            prefs.edit().putBoolean(KEY_DOWNLOAD_COMPLETE, false).putLong(KEY_DOWNLOAD_ID, -1L).apply()
            // The stale file is removed, and the reset prefs send later calls to "missing".
            file.delete()
            notify?.invoke("error", "نسخه دانلودشده از نسخه نصب\u200cشده جدیدتر نیست.")
            return "missing"
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            // The pending flag records that an install is still owed once the user returns from
            // the settings screen.
            prefs.edit().putBoolean(KEY_PENDING_INSTALL, true).apply()
            val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            // A non-Activity context, such as the receiver's, needs NEW_TASK to start an activity.
            if (context !is Activity) settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(settings)
            notify?.invoke("permission", "اجازه نصب از آچارجت را فعال کنید؛ نصب بلافاصله ادامه پیدا می\u200cکند")
            return "permission"
        }
        prefs.edit().putBoolean(KEY_PENDING_INSTALL, false).apply()
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updateprovider", file)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).setData(uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The uri is also placed in clipData, so the read grant covers it there as well.
        intent.clipData = ClipData.newRawUri("Valtenex update", uri)
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
        // With this set to false, the installer is not asked to report a result back.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, false)
        context.startActivity(intent)
        notify?.invoke("installing", "صفحه نصب اندروید باز شد")
        return "installing"
    }
}
