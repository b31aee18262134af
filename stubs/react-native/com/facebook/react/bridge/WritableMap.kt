/*
 * Stand-in for React Native's WritableMap (react-android can't run on the JVM): a plain map that
 * the JavaScript side reads back.
 */
package com.facebook.react.bridge

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) {
    put(key, value)
  }

  fun putDouble(key: String, value: Double) {
    put(key, value)
  }
}
