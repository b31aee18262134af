/*
 * Exposes one JavaScript call, under the module name MessengerAlerts, that switches the background
 * message poller on or off for a technician.
 */
package ir.valtenex.technician

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class MessengerAlertModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  override fun getName() = "MessengerAlerts"

  @ReactMethod
  fun setEnabled(enabled: Boolean, technicianId: String, promise: Promise) {
    try {
      // A failure while saving or starting the service rejects the promise rather than throwing.
      MessengerAlertService.configure(context, enabled, technicianId)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("MESSENGER_ALERT_SETUP_FAILED", error.message, error)
    }
  }
}
