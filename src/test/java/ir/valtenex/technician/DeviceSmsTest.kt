/*
 * Exercises DeviceSmsModule.sendText through the radio that Robolectric fakes. The helpers start a
 * send, take the parts handed to the radio, report a result for each part, and then read the
 * settled promise. Receipts in the valtenex_sms_receipts preferences, keyed result_ plus the job
 * id, decide whether a job may be sent again. A sent, unknown or sending receipt blocks a resend,
 * while a send in which no part went out drops its receipt.
 */
package ir.valtenex.technician

import android.Manifest.permission.SEND_SMS
import android.app.Activity.RESULT_OK
import android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE
import android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager

@RunWith(RobolectricTestRunner::class)
class DeviceSmsTest {
  private val sms: DeviceSmsModule get() = module("DeviceSms")
  private val receipts get() = app.getSharedPreferences("valtenex_sms_receipts", 0)

  @Before
  fun simWithPermission() {
    grant(SEND_SMS)
    // Each test starts with SEND_SMS granted and a default SMS subscription set; the rejection
    // test then denies the permission.
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
  }

  private fun start(text: String, jobId: String) = JsPromise().also { sms.sendText("09121234567", text, jobId, it) }

  /**
   * Reports one result per part, in order, so a two-part text takes two codes.
   */
  private fun send(text: String, jobId: String, vararg results: Int) =
    start(text, jobId).also { awaitSentSms().report(*results) }.settle()

  @Test
  fun sendsShortAndLongTextsOnce() {
    val short = start("سلام", "job-1")
    val sent = awaitSentSms()
    assertEquals("09121234567" to listOf("سلام"), sent.to to sent.parts)
    sent.report(RESULT_OK)
    assertEquals(true, short.settle().value)
    // The stored receipt resolves a second send of the same job without sending again.
    assertEquals(true, call { sms.sendText("09121234567", "سلام", "job-1", it) }.value)
    assertNull(takeSentSms())

    val long = start("ب".repeat(140), "job-2")
    val parts = awaitSentSms()
    // 140 units are over 70, so the text is split into 67-unit parts: 67, 67 and the remaining 6.
    assertEquals(listOf(67, 67, 6), parts.parts.map { it.length })
    parts.report(RESULT_OK)
    assertEquals(true, long.settle().value)
    assertEquals("sent", receipts.getString("result_job-2", null))
  }

  @Test
  fun splitsAt70UnitsAlone67OnceSplitAndKeepsSurrogatePairsWhole() {
    start("a".repeat(70), "job-70")
    // 70 units fit in one part; 71 need two, 67 and 4.
    assertEquals(listOf(70), awaitSentSms().parts.map { it.length })
    start("a".repeat(71), "job-71")
    assertEquals(listOf(67, 4), awaitSentSms().parts.map { it.length })
    start("a".repeat(66) + "😀" + "b".repeat(10), "job-emoji")
    // The emoji takes two UTF-16 units at positions 66 and 67; a cut at 67 would split it, so the
    // first part stops at 66.
    assertEquals(listOf("a".repeat(66), "😀" + "b".repeat(10)), awaitSentSms().parts)
  }

  @Test
  fun rejectsABadNumberAnEmptyTextAndAMissingPermission() {
    // A number without the leading zero is rejected, and so is a text made only of whitespace.
    assertEquals("SMS_INVALID_PHONE", call { sms.sendText("9121234567", "x", "j", it) }.code)
    assertEquals("SMS_EMPTY_MESSAGE", call { sms.sendText("09121234567", " ", "j", it) }.code)
    shadowOf(app).denyPermissions(SEND_SMS)
    assertEquals("SMS_PERMISSION_DENIED", call { sms.sendText("09121234567", "x", "j", it) }.code)
    assertNull(takeSentSms())
  }

  @Test
  fun receiptsBlockAResendUnlessNothingWentOut() {
    // Part of the text went out: the outcome is unknown and the job is not sent again.
    assertEquals("SMS_SEND_UNKNOWN", send("ب".repeat(100), "job-p", RESULT_OK, RESULT_ERROR_NO_SERVICE).code)
    // The receipt records the unknown outcome, and that blocks the next send of this job.
    assertEquals("unknown", receipts.getString("result_job-p", null))
    assertEquals("SMS_SEND_UNKNOWN", call { sms.sendText("09121234567", "x", "job-p", it) }.code)
    // A send that a crash left at "sending" is blocked too.
    receipts.edit().putString("result_job-s", "sending").commit()
    assertEquals("SMS_SEND_UNKNOWN", call { sms.sendText("09121234567", "x", "job-s", it) }.code)
    assertNull(takeSentSms())
    // Two sends of one job before either is marked "sending": only the first goes out.
    val first = start("x", "job-d")
    // The second call is rejected at once, because the first send already holds the job.
    assertEquals("SMS_SEND_UNKNOWN", start("x", "job-d").settle().code)
    awaitSentSms().report(RESULT_OK)
    assertEquals(true, first.settle().value)
    assertNull(takeSentSms())
    // Nothing went out: the receipt is dropped and the same job may be sent again.
    assertEquals("SMS_NETWORK_REJECTED", send("x", "job-f", RESULT_ERROR_RADIO_OFF).code)
    assertFalse(receipts.contains("result_job-f"))
    // With the receipt dropped, the same job sends again and resolves true.
    assertEquals(true, send("x", "job-f", RESULT_OK).value)
  }
}
