/*
 * Stand-in for React Native's ReactHost (react-android's engine and bridge are native libraries
 * that can't run on the JVM). It does the host's part: on start it creates one React context and
 * every package's native modules and view managers, keyed by their names, where the JavaScript
 * side finds them; it tracks the current activity and hands activity results to the context's
 * listeners.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set
  var nativeModules: Map<String, NativeModule> = emptyMap()
    private set
  var viewManagers: Map<String, ViewManager<*, *>> = emptyMap()
    private set

  @Synchronized
  fun start(): ReactApplicationContext =
    currentReactContext
      ?: ReactApplicationContext(context).also { reactContext ->
        currentReactContext = reactContext
        nativeModules = packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.getName() }
        viewManagers = packages.flatMap { it.createViewManagers(reactContext) }.associateBy { it.getName() }
      }

  fun getNativeModule(name: String): NativeModule? {
    start()
    return nativeModules[name]
  }

  fun getViewManager(name: String): ViewManager<*, *>? {
    start()
    return viewManagers[name]
  }

  fun onHostResume(activity: Activity) {
    start().currentActivity = activity
  }

  fun onHostDestroy(activity: Activity) {
    val reactContext = currentReactContext ?: return
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)
  }
}
