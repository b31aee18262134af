/*
 * Starts the React Native host for the app and forwards application lifecycle events to Expo
 * modules. The host is built lazily on first use from the autolinked package list plus the app's
 * own native packages. onCreate sets the release level, loads React Native, and then notifies
 * Expo.
 */
package ir.valtenex.technician

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // These hand-added packages are appended to the same mutable autolinked list, so
          // JavaScript sees their modules and views alongside the autolinked ones.
          add(SpeakerAudioPackage())
          add(DeviceSmsPackage())
          add(MessengerAlertPackage())
          add(MessengerTouchPackage())
          add(SmsAddressInboxPackage())
          add(ContactPickerPackage())
          add(TechnicianLocationPackage())
          add(VisitMapPackage())
          add(OtpSmsReceiverPackage())
          add(AppUpdatePackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        // The literal uppercases to the enum constant's name; if it ever failed to match, the
        // catch falls back to the same STABLE level.
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
