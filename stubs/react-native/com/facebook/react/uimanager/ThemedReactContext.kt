/*
 * Stand-in for React Native's ThemedReactContext (react-android can't run on the JVM): the
 * activity's context that views are made in; its events reach JavaScript through the React
 * context it wraps.
 */
package com.facebook.react.uimanager

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ThemedReactContext(reactApplicationContext: ReactApplicationContext, base: Context) :
  ReactContext(base, reactApplicationContext.emittedEvents)
