/*
 * Stand-in for React Native's ReactContext (react-android can't run on the JVM). It knows the
 * current activity, hands activity results to its ActivityEventListeners, and passes emitted
 * device events to the JavaScript side, which reads them, in order, from emittedEvents.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

abstract class ReactContext(
  base: Context,
  val emittedEvents: MutableList<Pair<String, Any?>> = Collections.synchronizedList(ArrayList()),
) : ContextWrapper(base) {
  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()
  @Volatile open var currentActivity: Activity? = null

  fun hasActiveReactInstance(): Boolean = true

  fun <T> getJSModule(jsInterface: Class<T>): T {
    require(jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) {
      "No JavaScript module ${jsInterface.name}"
    }
    val emitter = DeviceEventManagerModule.RCTDeviceEventEmitter { eventName, data -> emittedEvents.add(eventName to data) }
    return jsInterface.cast(emitter)
  }

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
}
