package bridge

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.JavascriptInterface

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.solsator.posbytzcustomerapp.MainActivity

import helpers.LocationHelper

/**
 * The page's JavaScript bridge. Its calls arrive on a WebView thread, so each runs its work on the UI thread; the
 * results come back through MainActivity's onActivityResult and onRequestPermissionsResult.
 */
class WebAppInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun googleSignIn() {
        activity.runOnUiThread {
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
            activity.startActivityForResult(GoogleSignIn.getClient(activity, options).signInIntent, activity.googleSignInRequestCode)
        }
    }

    @JavascriptInterface
    fun getCurrentLocation() {
        activity.runOnUiThread {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                LocationHelper().getCurrentLocation(activity)
            } else {
                ActivityCompat.requestPermissions(activity, activity.permissions, activity.locationPermissionRequestCode)
            }
        }
    }
}
