/*
 * Stand-in for React Native's Arguments (react-android can't run on the JVM): makes the maps and
 * arrays handed back to JavaScript.
 */
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableMap()

  @JvmStatic fun createArray(): WritableArray = WritableArray()
}
