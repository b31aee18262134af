/*
 * Stand-in for React Native's ReactActivityDelegate (react-android can't run on the JVM). onCreate
 * starts the application's host, makes the activity current and shows a plain root view for the
 * main component; results go to the host.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(private val activity: Activity?, val mainComponentName: String?) {
  private val reactHost: ReactHost
    get() = (activity!!.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost.onHostResume(activity!!)
    // The root view React Native would render the main component into; it carries that name.
    activity.setContentView(FrameLayout(activity).apply { tag = mainComponentName })
  }

  open fun onDestroy() = reactHost.onHostDestroy(activity!!)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactHost.onActivityResult(activity!!, requestCode, resultCode, data)
}
