/*
 * Stand-in for React Native's ReactNativeApplicationEntryPoint. React Native loads its native
 * libraries here; on the JVM there are none, so it loads nothing.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) = Unit
}
