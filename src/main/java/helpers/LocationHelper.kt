package helpers

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings

import com.solsator.posbytzcustomerapp.MainActivity

/**
 * Hands the device's current position to the page. With location off, the location settings open instead; the
 * activity calls this again when they return (its locationSettingsRequestCode).
 */
class LocationHelper {

    // Called only once the location permission is granted.
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(activity: MainActivity) {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { locationManager.isProviderEnabled(it) }
        if (provider == null) {
            activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), activity.locationSettingsRequestCode)
            return
        }
        val lastKnown = locationManager.getLastKnownLocation(provider)
        if (lastKnown != null) {
            emitLocation(activity, lastKnown)
        } else {
            locationManager.requestSingleUpdate(provider, { emitLocation(activity, it) }, Looper.getMainLooper())
        }
    }

    private fun emitLocation(activity: MainActivity, location: Location) {
        activity.runJavaScript(
            "window.emitCurrentLocation && emitCurrentLocation({\"latitude\":" + location.latitude +
                ",\"longitude\":" + location.longitude + "})"
        )
    }
}
