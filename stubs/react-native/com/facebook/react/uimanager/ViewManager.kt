/*
 * Stand-in for React Native's ViewManager (react-android can't run on the JVM): JavaScript finds a
 * view manager by its name and has it create views.
 */
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

  fun createView(reactContext: ThemedReactContext): T = createViewInstance(reactContext)
}
