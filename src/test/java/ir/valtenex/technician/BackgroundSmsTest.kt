/*
 * Checks the scheduled background SMS job end to end: a signed-in technician session in
 * CookieManager, texts queued on the backend, the periodic job that DeviceSmsModule schedules, and
 * the results reported back. runJob creates the JobService and starts it with hand-built
 * JobParameters. It then pumps the main looper, reporting each text the radio takes as sent, until
 * the job calls jobFinished. The second test shows that nothing is sent when the session belongs
 * to another technician or to a non-technician actor, or when the id is not a UUID.
 */
package ir.valtenex.technician

import android.Manifest.permission.SEND_SMS
import android.app.Activity.RESULT_OK
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.webkit.CookieManager
import backend.BackendStandIn
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService
import org.robolectric.shadows.ShadowSubscriptionManager

@RunWith(RobolectricTestRunner::class)
class BackgroundSmsTest {
  private val technician = UUID.randomUUID().toString()
  private val scheduler get() = app.getSystemService(JobScheduler::class.java)

  @Before
  fun signedInPhone() {
    BackendStandIn.start()
    BackendStandIn.reset()
    CookieManager.getInstance().setCookie("https://backend.example", BackendStandIn.signIn("technician", technician))
    grant(SEND_SMS)
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
  }

  /** Runs the scheduled job as JobScheduler would, reporting each text the radio takes as sent. */
  private fun runJob(): List<SentSms> {
    val job = Robolectric.buildService(DeviceSmsBackgroundJob::class.java).create().get()
    // JobParameters has no public constructor, so the constructor is picked by its argument count;
    // 705_665 is the third argument and the rest are null, zero or false.
    val params = JobParameters::class.java.constructors.single { it.parameterCount == 13 }
      .newInstance(null, null, 705_665, null, null, null, 0, false, false, false, null, null, null) as JobParameters
    val sent = mutableListOf<SentSms>()
    assertTrue(job.onStartJob(params))
    waitFor {
      // Each text is reported RESULT_OK as soon as it is taken, so the job can go on to the next
      // queued one.
      takeSentSms()?.let { sent += it.apply { report(RESULT_OK) } }
      Shadow.extract<ShadowJobService>(job).isJobFinished
    }
    return sent
  }

  @Test
  fun scheduledJobSendsTheQueuedTextsAndReportsThem() {
    val short = BackendStandIn.queueSms(technician, "09121234567", "بازدید فردا ساعت ۹")
    val long = BackendStandIn.queueSms(technician, "09127654321", "ب".repeat(100))
    call { module<DeviceSmsModule>("DeviceSms").setBackgroundSyncEnabled(true, technician, it) }
    val job = scheduler.allPendingJobs.single()
    // Expects a 15-minute period, a job that persists across reboots, and any network.
    assertEquals(listOf(15 * 60 * 1000L, true, JobInfo.NETWORK_TYPE_ANY), listOf(job.intervalMillis, job.isPersisted, job.networkType))

    val sent = runJob()
    // 100 repeated Persian letters need two parts, 67 then 33, since the parts of a split text
    // hold 67 units each.
    assertEquals(listOf(listOf(short.text), listOf(67, 33)), listOf(sent[0].parts, sent[1].parts.map { it.length }))
    for (queued in listOf(short, long)) assertEquals("{\"sent\":true,\"errorCode\":\"\",\"error\":\"\"}", queued.result.toString())
    // A second run sends nothing, because both queued texts already have results.
    assertEquals(emptyList<SentSms>(), runJob())

    call { module<DeviceSmsModule>("DeviceSms").setBackgroundSyncEnabled(false, technician, it) }
    // Turning sync off cancels the scheduled job.
    assertEquals(0, scheduler.allPendingJobs.size)
  }

  @Test
  fun sendsNothingUnlessTheSessionIsThisTechniciansAndTheIdIsAUuid() {
    // Each technician has a job waiting; only the app's own checks keep it from going out.
    fun blocked(actorType: String, sessionId: String, storedId: String) {
      val queued = BackendStandIn.queueSms(storedId, "09121234567", "x")
      CookieManager.getInstance().setCookie("https://backend.example", BackendStandIn.signIn(actorType, sessionId))
      DeviceSmsBackgroundJob.configure(app, true, storedId)
      assertEquals(emptyList<SentSms>(), runJob())
      assertNull(queued.result)
    }
    blocked("technician", technician, UUID.randomUUID().toString())
    blocked("customer", technician, technician)
    blocked("technician", "not-a-uuid", "not-a-uuid")
  }
}
