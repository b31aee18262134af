/*
 * Tests the smaller native modules through the calls JavaScript makes, each against a Robolectric
 * shadow of the Android service it uses. Speaker routing uses AudioManager, and the SMS inbox and
 * contact picker use content providers seeded with SQL. Location uses LocationManager, geocoding
 * uses a shadowed Geocoder, map links open through a chooser, OTP codes come from SMS broadcasts,
 * and touches come from the mic view. Results come back either as settled promises or as events
 * emitted to the React host.
 */
package ir.valtenex.technician

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.BROADCAST_SMS
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Telephony
import android.view.MotionEvent
import com.facebook.react.bridge.WritableArray
import com.facebook.react.uimanager.ThemedReactContext
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun speakerTakesCallAudioAndGivesItBack() {
    val audio = app.getSystemService(AudioManager::class.java)
    val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
    val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
    val module = module<SpeakerAudioModule>("SpeakerAudio")
    shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece))
    // With only the earpiece available there is no speaker to switch to, so forceSpeaker resolves
    // false.
    assertEquals(false, call(module::forceSpeaker).value)
    shadowOf(audio).setAvailableCommunicationDevices(listOf(earpiece, speaker))
    assertEquals(true, call(module::forceSpeaker).value)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION to speaker, audio.mode to audio.communicationDevice)
    assertEquals(true, call(module::releaseSpeaker).value)
    // Releasing sets the audio mode back to normal and clears the communication device.
    assertEquals(AudioManager.MODE_NORMAL to null, audio.mode to audio.communicationDevice)
  }

  @Test
  fun inboxGivesTheLast90DaysNewestFirstAtMost200() {
    val inbox = module<SmsAddressInboxModule>("SmsAddressInbox")
    // Without READ_SMS the call is rejected.
    assertEquals("SMS_PERMISSION_REQUIRED", call(inbox::recentMessages).code)
    grant(READ_SMS)
    val db = Robolectric.setupContentProvider(PhoneProvider::class.java, "sms").db
    val now = System.currentTimeMillis()
    val day = 86_400_000L
    db.execSQL("create table inbox (_id integer primary key, address text, body text, date integer)")
    // This row is 91 days old, just outside the 90-day window, so id 1 must not appear.
    db.execSQL("insert into inbox values (1, '3000', 'old', ${now - 91 * day})")
    // This row has a 1500-character body, which is expected back cut to 1200 characters.
    db.execSQL("insert into inbox values (2, '09121234567', '${"x".repeat(1500)}', ${now - 1000})")
    // A null address is expected back as an empty sender.
    db.execSQL("insert into inbox values (3, null, 'newest', $now)")
    // 199 filler rows make 202 rows in all, 201 of them inside the window, so the limit of 200
    // drops one filler.
    for (id in 4..202) db.execSQL("insert into inbox values ($id, '3000', 'filler', ${now - 2 * day})")
    val messages = call(inbox::recentMessages).value as WritableArray
    assertEquals(200, messages.size)
    // The id comes back as a string and the date as a double.
    assertEquals(mapOf("id" to "3", "sender" to "", "body" to "newest", "receivedAt" to now.toDouble()), messages[0])
    assertEquals(1200, (messages[1] as Map<*, *>)["body"].toString().length)
    assertEquals(0, messages.count { (it as Map<*, *>)["id"] == "1" })
  }

  @Test
  fun contactPickerGivesThePickedNumber() {
    val db = Robolectric.setupContentProvider(PhoneProvider::class.java, "com.android.contacts").db
    db.execSQL("create table data (_id integer primary key, display_name text, data1 text)")
    db.execSQL("insert into data values (7, 'Reza', '09121234567')")
    val activity = launch()
    val picker = module<ContactPickerModule>("ContactPicker")
    // The first pick stays open, so a second one is rejected as busy until the first settles.
    val pick = JsPromise().also(picker::pickPhone)
    assertEquals("PICKER_BUSY", call(picker::pickPhone).code)
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_PICK to Phone.CONTENT_URI, request.action to request.data)
    // The result points at data row 7 under the phone content URI, and the expected name and
    // number are that row's values.
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")))
    assertEquals(mapOf("name" to "Reza", "phone" to "09121234567"), pick.settle().value)

    val cancelled = JsPromise().also(picker::pickPhone)
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    // A cancelled pick resolves to null instead of rejecting.
    assertNull(cancelled.settle().value)
  }

  @Test
  fun locationIsTheNewestFixOfTheEnabledProviders() {
    val location = module<TechnicianLocationModule>("TechnicianLocation")
    // First there is no permission; then, with coarse location only, no provider has a fix yet.
    assertEquals("LOCATION_PERMISSION_REQUIRED", call(location::getCurrentLocation).code)
    grant(ACCESS_COARSE_LOCATION)
    assertEquals("LOCATION_UNAVAILABLE", call(location::getCurrentLocation).code)
    val manager = shadowOf(app.getSystemService(LocationManager::class.java))
    listOf(LocationManager.GPS_PROVIDER to 1_000L, LocationManager.NETWORK_PROVIDER to 2_000L).forEach { (provider, time) ->
      manager.setProviderEnabled(provider, true)
      // accuracy is time/100, so GPS gets 10 and the network provider 20; the network fix at 2000
      // ms is the newer one.
      manager.setLastKnownLocation(provider, Location(provider).apply { latitude = 35.7; longitude = 51.4; accuracy = time / 100f; this.time = time })
    }
    // The newer network fix wins even with the worse accuracy, giving accuracy 20.0 and time
    // 2000.0.
    assertEquals(mapOf("lat" to 35.7, "lng" to 51.4, "accuracy" to 20.0, "time" to 2000.0), call(location::getCurrentLocation).value)
  }

  @Test
  @Config(shadows = [PhoneGeocoder::class])
  fun geocodeGivesUpTo3Places() {
    PhoneGeocoder.searches.clear()
    // Four results are offered so that the cap of three shows.
    PhoneGeocoder.places = (1..4).map { Address(Locale.ROOT).apply { latitude = 35.0 + it; longitude = 51.0; setAddressLine(0, "place $it") } }
    val map = module<VisitMapModule>("VisitMap")
    val places = call { map.geocodeAddress(" تهران، آزادی ", it) }.value as WritableArray
    assertEquals(listOf(mapOf("lat" to 36.0, "lng" to 51.0, "label" to "place 1")), places.take(1))
    assertEquals(3, places.size)
    call { map.geocodeAddress("مشهد، ایران", it) }
    // The recorded queries show the input trimmed and the country name appended, except when the
    // address already ends with it.
    assertEquals(listOf("تهران، آزادی، ایران", "مشهد، ایران"), PhoneGeocoder.searches)
    // An address that is blank after trimming is rejected.
    assertEquals("ADDRESS_MISSING", call { map.geocodeAddress(" ", it) }.code)
  }

  @Test
  fun mapsOpenInAChooser() {
    val map = module<VisitMapModule>("VisitMap")
    val activity = launch()
    fun opened(): String? {
      val chooser = shadowOf(activity).nextStartedActivity
      assertEquals(Intent.ACTION_CHOOSER, chooser.action)
      // The map intent travels in the chooser's EXTRA_INTENT; only its data URI is returned.
      return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString
    }
    assertEquals(true, call { map.openCoordinates(35.7, 51.4, it) }.value)
    // Coordinates become a geo URI with the same point as the query.
    assertEquals("geo:35.7,51.4?q=35.7,51.4", opened())
    call { map.openAddress("https://maps.example/p/1", it) }
    assertEquals("https://maps.example/p/1", opened())
    call { map.openAddress("میدان آزادی", it) }
    // Text that is not a link becomes an encoded geo:0,0 query.
    assertEquals("geo:0,0?q=" + Uri.encode("میدان آزادی"), opened())
    // A latitude of 91 is outside -90..90 and is rejected.
    assertEquals("INVALID_COORDINATES", call { map.openCoordinates(91.0, 51.4, it) }.code)
  }

  @Test
  fun otpCodeFromAnIncomingSmsReachesJavaScript() {
    grant(RECEIVE_SMS, BROADCAST_SMS)
    val otp = module<OtpSmsReceiverModule>("OtpSmsReceiver")
    fun receive(body: String) = app.sendBroadcast(
      Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf(deliverPdu(body))).putExtra("format", "3gpp"),
    )
    // Only the first text's code is expected as an event: the second has seven digits, the third
    // is also expected to be ignored, and the fourth arrives after stopListening.
    otp.startListening()
    receive("کد ورود آچارجت: 123456")
    receive("Valtenex code 1234567")
    receive("code 111111")
    otp.stopListening()
    receive("valtenex 654321")
    // Runs the looper once, so queued broadcasts are delivered before the events are read.
    waitFor { true }
    assertEquals(listOf(mapOf("code" to "123456")), events("ValtenexOtpReceived"))
  }

  @Test
  @Config(qualifiers = "xhdpi")
  fun micTouchesBecomeEventsInDp() {
    val context = ThemedReactContext(app.reactHost.start(), launch())
    val view = app.reactHost.getViewManager("ValtenexMicTouchView")!!.createView(context)
    listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { index, action ->
      view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 300f + index * 20, 100f, 0))
    }
    assertEquals(
      listOf("down" to 150.0, "move" to 160.0, "up" to 170.0).map { (type, x) -> mapOf("type" to type, "x" to x, "y" to 50.0) },
      events("ValtenexMicTouch"),
    )
  }
}
