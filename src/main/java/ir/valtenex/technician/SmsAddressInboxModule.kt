/*
 * recentMessages checks READ_SMS and then queries the inbox content provider for messages newer
 * than a cutoff, newest first. It copies up to 200 rows into a JS array of maps with id, sender,
 * body and receivedAt. A missing permission and a read failure reject with distinct codes, and a
 * null cursor resolves an empty array.
 */
package ir.valtenex.technician

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import android.provider.Telephony

class SmsAddressInboxModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName() = "SmsAddressInbox"

    // پیامک‌های ۹۰ روز اخیر صندوق ورودی را (حداکثر ۲۰۰ مورد) برمی‌گرداند.
    @ReactMethod
    fun recentMessages(promise: Promise) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            promise.reject("SMS_PERMISSION_REQUIRED", "برای دیدن آدرس‌های پیامکی، اجازه خواندن پیامک لازم است")
            return
        }
        val messages: WritableArray = Arguments.createArray()
        try {
            // The L makes the product a Long, because 90*24*60*60*1000 = 7,776,000,000 ms would
            // overflow an Int. The selection argument is passed as a string.
            val threshold = (System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000).toString()
            val projection = arrayOf(
                Telephony.Sms._ID,
                Telephony.Sms.ADDRESS,
                Telephony.Sms.BODY,
                Telephony.Sms.DATE
            )
            context.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                projection,
                "${Telephony.Sms.DATE} >= ?",
                arrayOf(threshold),
                "${Telephony.Sms.DATE} DESC"
            )?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(Telephony.Sms._ID)
                val addressIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
                val bodyIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.BODY)
                val dateIndex = cursor.getColumnIndexOrThrow(Telephony.Sms.DATE)
                var count = 0
                // Rows are sorted by date descending, so stopping at 200 keeps the newest ones.
                while (cursor.moveToNext() && count < 200) {
                    messages.pushMap(Arguments.createMap().apply {
                        putString("id", cursor.getString(idIndex))
                        // A null address becomes an empty string, so JS gets a string sender.
                        putString("sender", cursor.getString(addressIndex) ?: "")
                        // A body longer than 1200 characters is cut to its first 1200.
                        putString("body", (cursor.getString(bodyIndex) ?: "").take(1200))
                        // Bridge maps have no long type, and epoch milliseconds stay exact as a
                        // double because they are far below 2^53.
                        putDouble("receivedAt", cursor.getLong(dateIndex).toDouble())
                    })
                    count += 1
                }
            }
        } catch (error: Exception) {
            promise.reject("SMS_READ_FAILED", "خواندن پیامک‌های دریافتی انجام نشد", error)
            return
        }
        try {
            promise.resolve(messages)
        } catch (error: Exception) {
            promise.reject("SMS_READ_FAILED", "خواندن پیامک‌های دریافتی انجام نشد", error)
        }
    }
}
