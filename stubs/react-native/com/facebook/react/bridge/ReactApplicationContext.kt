/*
 * Stand-in for React Native's ReactApplicationContext (react-android can't run on the JVM): the
 * one React context the host creates over the application.
 */
package com.facebook.react.bridge

import android.content.Context

class ReactApplicationContext(context: Context) : ReactContext(context)
