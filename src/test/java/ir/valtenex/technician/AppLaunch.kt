/*
 * Starts MainActivity through Robolectric and checks what the launched app exposes: the activity
 * theme, the tag on the content root view, and the sorted names of the native modules and view
 * managers on the app's React host. The first test prints these values before asserting them, so a
 * failing run shows the actual sets. Back press finishes the activity at the default SDK level.
 * With SDK_INT forced to Android 11, back press leaves the activity unfinished.
 */
package ir.valtenex.technician

import android.os.Build
import android.view.ViewGroup
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The app's start, as Android does it: the application and the launcher activity from the manifest. */
@RunWith(RobolectricTestRunner::class)
class AppLaunch {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = app.reactHost
    val theme = shadowOf(activity).callGetThemeResId()
    val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    println("application: ${app.javaClass.name}")
    println("activity: ${activity.javaClass.name}, ${ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity)}")
    println("theme: ${activity.resources.getResourceEntryName(theme)}, component: ${root.tag}")
    println("native modules: ${host.nativeModules.keys.sorted()}")
    println("view managers: ${host.viewManagers.keys.sorted()}")

    assertEquals(R.style.AppTheme, theme)
    assertEquals("main", root.tag)
    // The keys are compared after sorting, so registration order does not matter, but any added or
    // removed module fails the test.
    assertEquals(
      listOf("AppUpdate", "ContactPicker", "DeviceSms", "MessengerAlerts", "OtpSmsReceiver", "SmsAddressInbox", "SpeakerAudio", "TechnicianLocation", "VisitMap"),
      host.nativeModules.keys.sorted(),
    )
    assertEquals(setOf("ValtenexMicTouchView"), host.viewManagers.keys)
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backOnAndroid11MovesTheTaskBack() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is a static field shared by the whole test run, so it is restored in finally even if
    // onBackPressed throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertFalse(activity.isFinishing)
  }
}
