/*
 * A native view that forwards touches to JavaScript as global ValtenexMicTouch events. Each down,
 * move, up or cancel is emitted with screen coordinates, and while a gesture is active the parent
 * is asked not to intercept it.
 */
package ir.valtenex.technician

import android.view.MotionEvent
import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.ThemedReactContext

class MessengerTouchView(private val reactContext: ThemedReactContext) : View(reactContext) {
  init {
    isClickable = true
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    val type =
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          // Keeps scrolling parents from taking the gesture midway; up and cancel release that
          // hold. Other actions are consumed without being emitted.
          parent?.requestDisallowInterceptTouchEvent(true)
          "down"
        }
        MotionEvent.ACTION_UP -> {
          parent?.requestDisallowInterceptTouchEvent(false)
          performClick()
          "up"
        }
        MotionEvent.ACTION_CANCEL -> {
          parent?.requestDisallowInterceptTouchEvent(false)
          "cancel"
        }
        MotionEvent.ACTION_MOVE -> "move"
        else -> return true
      }

    val payload = Arguments.createMap().apply {
      putString("type", type)
      // Dividing raw screen pixels by density gives dp; for example, rawX 300 at density 2.0 emits
      // x 150.
      putDouble("x", event.rawX / resources.displayMetrics.density.toDouble())
      putDouble("y", event.rawY / resources.displayMetrics.density.toDouble())
    }
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("ValtenexMicTouch", payload)
    return true
  }

  override fun performClick(): Boolean {
    super.performClick()
    return true
  }
}
