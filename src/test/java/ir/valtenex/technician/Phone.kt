package ir.valtenex.technician

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.telephony.SmsManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/** The phone's SMS radio: a text the app handed to SmsManager, taken once, and its sent reports. */
class SentSms(val to: String, val parts: List<String>, private val sentIntents: List<PendingIntent>) {
  /** Reports each part's result; parts past the given results repeat the last one. */
  fun report(vararg results: Int) =
    sentIntents.forEachIndexed { index, intent -> intent.send(app, results[minOf(index, results.size - 1)], null) }
}

fun takeSentSms(): SentSms? {
  val managers = ReflectionHelpers.getStaticField<Map<*, SmsManager>>(SmsManager::class.java, "sSubInstances")
  for (radio in synchronized(managers) { managers.values.toList() }.map { shadowOf(it) }) {
    radio.lastSentTextMessageParams?.let {
      radio.clearLastSentTextMessageParams()
      return SentSms(it.destinationAddress, listOf(it.text), listOf(it.sentIntent))
    }
    radio.lastSentMultipartTextMessageParams?.let {
      radio.clearLastSentMultipartTextMessageParams()
      return SentSms(it.destinationAddress, it.parts, it.sentIntents)
    }
  }
  return null
}

fun awaitSentSms(): SentSms {
  var sent: SentSms? = null
  waitFor { takeSentSms().also { sent = it } != null }
  return sent!!
}

/** An SMS-DELIVER PDU (3GPP, UCS-2) from 3000, as the radio hands an incoming text to Android. */
fun deliverPdu(body: String): ByteArray {
  val text = body.toByteArray(Charsets.UTF_16BE)
  return byteArrayOf(0, 4, 4, 0x81.toByte(), 0x03, 0, 0, 8, 0x62, 0x21, 0x61, 0x71, 0, 0, 0, text.size.toByte()) + text
}

/** The phone's SMS and contacts providers: rows in SQLite, in a table named by the uri's first segment. */
class PhoneProvider : ContentProvider() {
  val db: SQLiteDatabase = SQLiteDatabase.create(null)

  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
    db.query(uri.pathSegments[0], projection, selection, args, null, null, sort)

  override fun getType(uri: Uri): String? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** The phone's geocoder: answers a search with the places set here, and keeps the searched text. */
@Implements(Geocoder::class)
class PhoneGeocoder {
  companion object {
    var places = listOf<Address>()
    val searches = mutableListOf<String>()

    @JvmStatic @Implementation
    fun isPresent() = true
  }

  @Implementation
  fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) {
    searches += name
    listener.onGeocode(places.take(max))
  }
}
