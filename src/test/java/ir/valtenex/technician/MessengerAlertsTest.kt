/*
 * Tests the messenger alerts path. MessengerAlertModule.setEnabled starts MessengerAlertService,
 * which reads new items for the technician from the backend and posts one notification per new
 * message or call. Progress is kept per technician in the valtenex_messenger_alerts preferences as
 * a cursor and a JSON list of seen ids. Items already there when alerts start move the cursor
 * without alerting. The service runs in the foreground, so its ongoing notification is filtered
 * out when alerts are counted.
 */
package ir.valtenex.technician

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.webkit.CookieManager
import backend.BackendStandIn
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MessengerAlertsTest {
  private val technician = UUID.randomUUID().toString()
  private val prefs get() = app.getSharedPreferences("valtenex_messenger_alerts", 0)
  private var service: ServiceController<MessengerAlertService>? = null

  @Before
  fun freshBackend() {
    BackendStandIn.start()
    BackendStandIn.reset()
  }

  @After
  fun stopService() {
    service?.destroy()
  }

  private fun signIn() =
    CookieManager.getInstance().setCookie("https://abzarak.example", BackendStandIn.signIn("technician", technician))

  private fun post(id: String, kind: String = "", callMode: String = "") = BackendStandIn.postMessengerItem(
    technician,
    JSONObject().put("id", id).put("sender_name", "مریم").put("body", "سلام").put("media_kind", kind)
      .put("call_mode", callMode).put("conversation_id", "c1"),
  )

  /** Turns alerts on from JavaScript and starts the service the way Android would. */
  private fun enable() {
    call { module<MessengerAlertModule>("MessengerAlerts").setEnabled(true, technician, it) }
    // The intent the module started is handed to Robolectric, which creates the service and
    // delivers one start command.
    service = Robolectric.buildService(MessengerAlertService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
  }

  private fun alerts(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { !it.isOngoing() }

  private fun Notification.isOngoing() = flags and Notification.FLAG_ONGOING_EVENT != 0

  @Test
  fun newMessagesAndCallsBecomeNotificationsOnce() {
    signIn()
    post("before")
    enable()
    // The service must be in the foreground under id 705681.
    assertEquals(705681, shadowOf(service!!.get()).lastForegroundNotificationId)
    // The cursor reaching 1 means the item posted before enabling was taken in without an alert.
    waitFor { prefs.getString("cursor_$technician", null) == "1" }
    post("m1")
    post("v1", kind = "call", callMode = "video")
    waitFor { alerts().size == 2 }
    // Sorting by channel id puts the calls channel first.
    val (call, message) = alerts().sortedBy { it.channelId }
    assertEquals(listOf("valtenex_messenger_calls", "مریم", "تماس تصویری ورودی"), listOf(call.channelId, call.extras.getString(Notification.EXTRA_TITLE), call.extras.getString(Notification.EXTRA_TEXT)))
    assertEquals(listOf("valtenex_messenger_messages", "سلام"), listOf(message.channelId, message.extras.getString(Notification.EXTRA_TEXT)))
    for ((notification, callId) in listOf(message to "", call to "v1")) {
      val open = shadowOf(notification.contentIntent).savedIntent
      assertEquals(MainActivity::class.java.name, open.component!!.className)
      // A plain message's link carries an empty callId.
      assertEquals("valtenex-technician:///?messenger=1&conversationId=c1&callId=$callId", open.dataString)
    }
    waitFor { prefs.getString("cursor_$technician", null) == "3" }

    call { module<MessengerAlertModule>("MessengerAlerts").setEnabled(false, technician, it) }
    assertEquals(MessengerAlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun aFailedRoundKeepsTheCursorAndSeenIdsStopAtTheNewest256() {
    // The seen list starts full with 256 ids, old5 among them, so posting old5 again brings no
    // alert.
    prefs.edit().putString("cursor_$technician", "0")
      .putString("seen_$technician", JSONArray((0 until 256).map { "old$it" }).toString()).commit()
    post("old5")
    post("new")
    enable()
    // Signing in only after enabling makes the first rounds run without a session; the cursor
    // stays at 0 until a later round succeeds.
    signIn()
    waitFor { prefs.getString("cursor_$technician", null) == "2" }
    assertEquals(listOf("سلام"), alerts().map { it.extras.getString(Notification.EXTRA_TEXT) })
    val seen = JSONArray(prefs.getString("seen_$technician", null))
    // Adding new to the full list drops the oldest id, old0, so the list stays at 256 ids from
    // old1 to new.
    assertEquals(listOf(256, "old1", "new"), listOf(seen.length(), seen.getString(0), seen.getString(255)))
  }
}
