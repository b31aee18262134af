/*
 * Exposes a React Native module with three promise-based calls: one turns a free-text visit
 * address into up to three coordinate candidates through the platform Geocoder, and two hand a
 * coordinate pair or an address to an external map app through a chooser. Each call validates its
 * input first and rejects with an error code and a user-facing message. Geocoding does not finish
 * inside the call: the promise is settled later, from a listener callback on newer API levels or
 * from a worker thread on older ones.
 */
package ir.valtenex.technician

import android.content.ActivityNotFoundException
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.Locale
import kotlin.concurrent.thread

class VisitMapModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * JavaScript reaches this module under this name.
     */
    override fun getName(): String = "VisitMap"

    @ReactMethod
    fun geocodeAddress(address: String, promise: Promise) {
        // Whitespace-only input is trimmed to empty and rejected before any geocoder work.
        val cleanedAddress = address.trim()
        if (cleanedAddress.isEmpty()) {
            promise.reject("ADDRESS_MISSING", "آدرسی برای این بازدید ثبت نشده است")
            return
        }

        // With no geocoding backend every lookup would fail, so this rejects with a distinct code.
        if (!Geocoder.isPresent()) {
            promise.reject("GEOCODER_UNAVAILABLE", "تبدیل آدرس به موقعیت روی این گوشی در دسترس نیست")
            return
        }

        // The Persian locale asks the backend for Persian-language address lines.
        val geocoder = Geocoder(context, Locale("fa", "IR"))
        // Narrow the search to Iran unless the address already names it.
        val searchAddress =
            if (cleanedAddress.contains("ایران")) cleanedAddress else "$cleanedAddress، ایران"

        // Both API paths use this callback, so results have the same shape: an array of {lat, lng,
        // label}.
        val resolve: (List<Address>) -> Unit = { addresses ->
            if (addresses.isEmpty()) {
                promise.reject("ADDRESS_NOT_FOUND", "موقعیت این آدرس پیدا نشد؛ آدرس را کامل‌تر بنویسید")
            } else {
                val result = Arguments.createArray()

                // Caps the output at three entries even if the backend returns more than
                // requested.
                addresses.take(3).forEach { address ->
                    val item = Arguments.createMap()
                    item.putDouble("lat", address.latitude)
                    item.putDouble("lng", address.longitude)
                    // Falls back to the trimmed input when the result has no first address line.
                    item.putString("label", address.getAddressLine(0) ?: cleanedAddress)
                    result.pushMap(item)
                }

                promise.resolve(result)
            }
        }

        try {
            // On API 33 and above, the listener overload returns immediately and reports back
            // through the callbacks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocationName(
                    searchAddress,
                    3,
                    object : Geocoder.GeocodeListener {
                        override fun onGeocode(addresses: MutableList<Address>) {
                            resolve(addresses)
                        }

                        override fun onError(errorMessage: String?) {
                            promise.reject("GEOCODE_FAILED", "تبدیل آدرس به موقعیت انجام نشد")
                        }
                    }
                )
            } else {
                // The older overload blocks while it does its lookup, so it runs on its own
                // thread; orEmpty turns a null result into the not-found rejection.
                thread(name = "visit-geocode") {
                    try {
                        @Suppress("DEPRECATION")
                        resolve(geocoder.getFromLocationName(searchAddress, 3).orEmpty())
                    } catch (_: Exception) {
                        promise.reject("GEOCODE_FAILED", "تبدیل آدرس به موقعیت انجام نشد")
                    }
                }
            }
        } catch (_: Exception) {
            // Catches exceptions thrown synchronously while the lookup is being started.
            promise.reject("GEOCODE_FAILED", "تبدیل آدرس به موقعیت انجام نشد")
        }
    }

    @ReactMethod
    fun openCoordinates(lat: Double, lng: Double, promise: Promise) {
        // NaN and infinities fail isFinite; the bounds are inclusive, so 90.0 and -180.0 are
        // accepted.
        if (
            !lat.isFinite() ||
            !lng.isFinite() ||
            lat !in -90.0..90.0 ||
            lng !in -180.0..180.0
        ) {
            promise.reject("INVALID_COORDINATES", "مختصات مقصد معتبر نیست")
            return
        }

        // A chooser needs a foreground activity, which may be null when the app is in the
        // background.
        val activity = context.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "صفحهٔ نقشه باز نشد")
            return
        }

        try {
            // For example, 35.7 and 51.4 give "geo:35.7,51.4?q=35.7,51.4"; the q part makes map
            // apps drop a pin at that point.
            val coordinates = "$lat,$lng"
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("geo:$coordinates?q=$coordinates")
            ).addCategory(Intent.CATEGORY_DEFAULT)

            activity.startActivity(
                Intent.createChooser(intent, "باز کردن موقعیت با")
            )
            // Resolves once the chooser has been started, not when a map app actually opens.
            promise.resolve(true)
        } catch (error: ActivityNotFoundException) {
            promise.reject("NO_MAP_APP", "برنامهٔ نقشه‌ای پیدا نشد", error)
        } catch (error: Exception) {
            promise.reject("MAP_OPEN_FAILED", "باز کردن موقعیت انجام نشد", error)
        }
    }

    @ReactMethod
    fun openAddress(address: String, promise: Promise) {
        val query = address.trim()
        if (query.isEmpty()) {
            promise.reject("ADDRESS_MISSING", "آدرسی برای باز کردن در نقشه ثبت نشده است")
            return
        }

        val activity = context.currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "صفحهٔ نقشه باز نشد")
            return
        }

        try {
            // Saved http or https links are opened unchanged.
            val uri = if (query.startsWith("https://", ignoreCase = true) ||
                query.startsWith("http://", ignoreCase = true)
            ) {
                Uri.parse(query)
            } else {
                // Plain text becomes an encoded search query on a geo URI, so spaces, commas and
                // Persian letters survive.
                Uri.parse("geo:0,0?q=${Uri.encode(query)}")
            }

            val intent = Intent(Intent.ACTION_VIEW, uri)
                .addCategory(Intent.CATEGORY_DEFAULT)

            activity.startActivity(
                Intent.createChooser(intent, "باز کردن آدرس با")
            )
            promise.resolve(true)
        } catch (error: ActivityNotFoundException) {
            promise.reject("NO_MAP_APP", "برنامهٔ نقشه‌ای برای باز کردن آدرس پیدا نشد", error)
        } catch (error: Exception) {
            promise.reject("MAP_OPEN_FAILED", "باز کردن آدرس در نقشه انجام نشد", error)
        }
    }
}
