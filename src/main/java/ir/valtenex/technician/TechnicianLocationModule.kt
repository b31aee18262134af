package ir.valtenex.technician

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class TechnicianLocationModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName() = "TechnicianLocation"

    // موقعیت فعلی تکنسین را از تازه‌ترین موقعیت ثبت‌شده گوشی برمی‌گرداند.
    @ReactMethod
    fun getCurrentLocation(promise: Promise) {
        // Either the fine or the coarse permission is enough; without both no provider is read.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            promise.reject("LOCATION_PERMISSION_REQUIRED", "برای ثبت موقعیت، اجازه دسترسی به مکان لازم است")
            return
        }
        try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The newest last known fix among the enabled providers, by its fix time.
            val location = manager.getProviders(true)
                .mapNotNull { provider -> manager.getLastKnownLocation(provider) }
                .maxByOrNull { it.time }
            if (location == null) {
                promise.reject("LOCATION_UNAVAILABLE", "موقعیت فعلی پیدا نشد؛ مکان‌یاب گوشی را روشن کنید و دوباره تلاش کنید")
                return
            }
            promise.resolve(Arguments.createMap().apply {
                putDouble("lat", location.latitude)
                putDouble("lng", location.longitude)
                putDouble("accuracy", location.accuracy.toDouble())
                // Epoch milliseconds, sent as a double because the bridge map has no long type.
                putDouble("time", location.time.toDouble())
            })
        } catch (error: Exception) {
            promise.reject("LOCATION_FAILED", "خواندن موقعیت فعلی انجام نشد", error)
        }
    }
}
