/*
 * Hosts the React Native component named "main". The default delegate is wrapped for Expo modules,
 * and the app theme is set before the activity is created.
 */
package ir.valtenex.technician

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    setTheme(R.style.AppTheme)
    // Passing null instead of savedInstanceState starts the activity without restoring any saved
    // state.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"
  override fun createReactActivityDelegate(): ReactActivityDelegate = ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {})

  /**
   * On Android 11 and older, back first tries to move the task to the background. The default back
   * handling runs only if that fails.
   */
  override fun invokeDefaultOnBackPressed() { if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) { if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed() } else super.invokeDefaultOnBackPressed() }
}
