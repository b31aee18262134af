/*
 * Stand-in for React Native's SimpleViewManager (react-android can't run on the JVM): a view
 * manager for a view with no children.
 */
package com.facebook.react.uimanager

import android.view.View

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()
