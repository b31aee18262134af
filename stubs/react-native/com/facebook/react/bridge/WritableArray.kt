/*
 * Stand-in for React Native's WritableArray (react-android can't run on the JVM): a plain list that
 * the JavaScript side reads back.
 */
package com.facebook.react.bridge

class WritableArray : ArrayList<Any?>() {
  fun pushMap(map: WritableMap?) {
    add(map)
  }
}
