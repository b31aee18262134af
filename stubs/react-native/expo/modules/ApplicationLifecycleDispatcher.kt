/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher (Expo's Android side ships only as sources
 * for Android's Gradle build). It tells Expo modules of the application's lifecycle; no Expo
 * module is linked here, so there is no one to tell.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit

  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
