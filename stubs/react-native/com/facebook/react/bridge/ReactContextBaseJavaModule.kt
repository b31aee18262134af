/*
 * Stand-in for React Native's ReactContextBaseJavaModule (react-android can't run on the JVM): the
 * base of the app's native modules; invalidate is where a module lets go of what it holds.
 */
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule {
  override fun invalidate() = Unit
}
