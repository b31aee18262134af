/*
 * Reacts to DownloadManager's completion broadcast for the update APK. It ignores any download
 * whose id differs from the one AppUpdateInstaller stored, and reads the row's status. On success
 * it marks the download complete in the shared preferences and tries to launch the installer
 * through AppUpdateInstaller.open. Those preferences are the state this receiver and the installer
 * share.
 */
package ir.valtenex.technician

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Runs after DownloadManager finishes the APK download, even if the user navigated
 * away from the app while the download was in progress.
 */
class AppUpdateDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val prefs = context.getSharedPreferences(AppUpdateInstaller.PREFS, Context.MODE_PRIVATE)
        val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // The defaults differ (-1 versus -2), so a broadcast with no id cannot match an empty
        // store.
        val expectedId = prefs.getLong(AppUpdateInstaller.KEY_DOWNLOAD_ID, -2L)
        if (completedId != expectedId) return

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val cursor = downloadManager.query(DownloadManager.Query().setFilterById(completedId))
        val success = cursor.use {
            // An empty cursor, such as a row already removed, counts as failure.
            it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
        }
        if (success) {
            prefs.edit().putBoolean(AppUpdateInstaller.KEY_DOWNLOAD_COMPLETE, true).apply()
            try {
                AppUpdateInstaller.open(context)
            } catch (_: Exception) {
                // Opening the installer can fail from the background; remember
                // that the install is still pending.
                prefs.edit().putBoolean(AppUpdateInstaller.KEY_PENDING_INSTALL, true).apply()
            }
        } else {
            // A failed download clears the pending flag so no install is attempted later.
            prefs.edit().putBoolean(AppUpdateInstaller.KEY_PENDING_INSTALL, false).apply()
        }
    }
}
