/*
 * Stand-in for React Native's DefaultReactActivityDelegate (react-android can't run on the JVM):
 * the plain delegate, with the Fabric flag it is given.
 */
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String,
  fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
