/*
 * Opens the system contact picker for phone entries and holds the JS promise until the activity
 * result arrives. It then reads the chosen row's name and number through the content resolver. The
 * module registers itself for activity results at construction, and only one pick can be
 * outstanding at a time.
 */
package ir.valtenex.technician

import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Lets the user pick a phone number from the system contacts app. */
class ContactPickerModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), ActivityEventListener {
  /**
   * The one outstanding pick; it is cleared before being settled so a new pick can begin.
   */
  private var pending: Promise? = null
  /**
   * Tags this module's picker launch so results from other activities are ignored.
   */
  private val requestCode = 47_291

  init {
    context.addActivityEventListener(this)
  }

  override fun getName(): String = "ContactPicker"

  @ReactMethod
  fun pickPhone(promise: Promise) {
    if (pending != null) {
      promise.reject("PICKER_BUSY", "انتخاب مخاطب در حال انجام است")
      return
    }
    val activity = context.currentActivity ?: run {
      promise.reject("NO_ACTIVITY", "صفحه مخاطبان باز نشد")
      return
    }
    // Stored before launching so onActivityResult can find it, and cleared again if the launch
    // throws so later calls are not stuck as busy.
    pending = promise
    try {
      val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
      activity.startActivityForResult(intent, requestCode)
    } catch (error: Exception) {
      pending = null
      promise.reject("PICKER_FAILED", "دسترسی به مخاطبان این گوشی ممکن نیست", error)
    }
  }

  override fun onActivityResult(activity: Activity, code: Int, result: Int, data: Intent?) {
    if (code != requestCode) return
    val promise = pending ?: return
    pending = null
    // A cancelled pick or a result with no URI resolves with null instead of rejecting.
    if (result != Activity.RESULT_OK || data?.data == null) {
      promise.resolve(null)
      return
    }
    try {
      val uri = data.data!!
      val projection = arrayOf(
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
      )
      // Column order in the projection fixes the indexes read below: 0 is the display name and 1
      // is the number.
      context.contentResolver.query(uri, projection, null, null, null).use { cursor ->
        if (cursor == null || !cursor.moveToFirst()) {
          promise.resolve(null)
          return
        }
        promise.resolve(
          Arguments.createMap().apply {
            // A null column becomes an empty string, so JS always gets both keys.
            putString("name", cursor.getString(0).orEmpty())
            putString("phone", cursor.getString(1).orEmpty())
          },
        )
      }
    } catch (error: Exception) {
      promise.reject("CONTACT_READ_FAILED", "شماره مخاطب خوانده نشد", error)
    }
  }

  override fun onNewIntent(intent: Intent) = Unit
}
