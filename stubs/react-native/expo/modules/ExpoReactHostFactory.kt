/*
 * Stand-in for Expo's ExpoReactHostFactory (Expo's Android side ships only as sources for Android's
 * Gradle build): makes the React host over the given package list.
 */
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}
