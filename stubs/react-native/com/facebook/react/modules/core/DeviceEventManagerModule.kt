/*
 * Stand-in for React Native's DeviceEventManagerModule (react-android can't run on the JVM): its
 * RCTDeviceEventEmitter carries named events to JavaScript.
 */
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
