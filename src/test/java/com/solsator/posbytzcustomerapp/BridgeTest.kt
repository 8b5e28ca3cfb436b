/*
 * Calls the JavaScript bridge the way the page would and checks which script comes back to the
 * page. Each test builds MainActivity with Robolectric and takes the WebAppInterface that the
 * activity registered on its WebView. The test then answers any screen or permission request the
 * call started and reads the last script the WebView evaluated. Sign-in and location answers
 * therefore pass through the activity's result callbacks before any assertion sees them.
 */
package com.solsator.posbytzcustomerapp

import android.Manifest
import android.accounts.Account
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView

import bridge.WebAppInterface
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.meengal.tnfdc.R

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * JUnit makes a new instance for each test, so every test gets its own activity, bridge and
 * shadows from the fields below.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    /**
     * The bridge is found by the name in R.string.bridge, so the tests call the same object the
     * page reaches.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface(activity.getString(R.string.bridge)) as WebAppInterface
    private val locationManager = shadowOf(activity.getSystemService(LocationManager::class.java))

    /**
     * Holds only the latest script evaluated on the main WebView, or null if none was evaluated.
     */
    private fun lastScript() = shadowOf(webView).lastEvaluatedJavascript

    /** Answers the activity's last request for a result, as Android does when the started screen returns. */
    private fun answer(expectedRequestCode: Int, result: Intent?) {
        // This takes the start off the shadow's queue, so each started screen is answered once.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(expectedRequestCode, started.requestCode)
        // The activity gets RESULT_OK with the given data, as if the started screen had finished.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
    }

    private fun signIn(result: Intent): JSONObject {
        bridge.googleSignIn()
        answer(100, result)
        val script = lastScript()
        assertTrue(script, script.startsWith("window.emitSocialPlatform && emitSocialPlatform("))
        // For a script such as "window.emitSocialPlatform && emitSocialPlatform({...})",
        // substringAfter leaves "{...})" and removeSuffix strips the last bracket, which leaves
        // the JSON object.
        return JSONObject(script.substringAfter("emitSocialPlatform(").removeSuffix(")"))
    }

    @Test
    fun googleSignInGivesThePageTheAccountOrNoData() {
        val account = GoogleSignInAccount.fromAccount(Account("shopper@example.com", "com.google"))
        // The account goes in under the extra key "googleSignInAccount", and its email should come
        // back in the object's data.
        val data = signIn(Intent().putExtra("googleSignInAccount", account)).getJSONObject("data")
        assertEquals("shopper@example.com", data.getString("email"))

        // A result with no account still produces a call to the page, but that object has no data
        // key.
        assertFalse(signIn(Intent()).has("data"))
    }

    @Test
    fun locationAsksForThePermissionThenGivesThePagePosition() {
        // Robolectric grants no permission by default, so this first call must request permissions
        // with code 1.
        bridge.getCurrentLocation()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)

        // A denial is delivered straight to the activity, and the page is then given null instead
        // of a position.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("window.emitCurrentLocation && emitCurrentLocation(null)", lastScript())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 12.5
            longitude = 77.25
        })
        // Once the permission is granted and GPS has a last known fix, the call answers at once
        // with no new request, so 12.5 and 77.25 appear exactly as written.
        bridge.getCurrentLocation()
        assertEquals("window.emitCurrentLocation && emitCurrentLocation({\"latitude\":12.5,\"longitude\":77.25})", lastScript())
    }

    @Test
    fun locationOffOpensTheSettingsAndTriesAgainOnReturn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With both providers off, LocationHelper finds no enabled provider and opens the location
        // settings.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        bridge.getCurrentLocation()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).peekNextStartedActivityForResult().intent.action)

        // The network provider is switched on before the settings screen is answered, so the retry
        // on code 1001 finds it. It has no last known fix, so it asks for a single update.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        answer(1001, null)
        locationManager.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = -33.5
            longitude = 151.0
        })
        // The single update is delivered on the main looper, so the looper must run before the
        // script exists.
        shadowOf(activity.mainLooper).idle()
        assertEquals("window.emitCurrentLocation && emitCurrentLocation({\"latitude\":-33.5,\"longitude\":151.0})", lastScript())
    }

    @Test
    fun backRunsThePagesBackUnlessTheVerifyPageShows() {
        val verifyPage = activity.findViewById<WebView>(R.id.webView_pg)
        verifyPage.visibility = View.VISIBLE
        activity.onBackPressed()
        // While the verify page is visible, pressing back evaluates no script on the main WebView.
        assertNull(lastScript())

        verifyPage.visibility = View.GONE
        activity.onBackPressed()
        assertEquals("window.back && window.back()", lastScript())
    }

    @Test
    fun otherResultsReachTheVerifyPageAndTheFacebookHandler() {
        var handled = 0
        // Both callbacks count their calls and return true, so a count of 2 shows that each one
        // ran.
        activity.activityResultHandler!!.registerCallback(9901) { _, _ -> handled++; true }
        activity.activityResultHandler!!.registerCallback(64206) { _, _ -> handled++; true }

        // Starting the screens here queues something for answer() to take.
        activity.startActivityForResult(Intent("verify"), 9901)
        answer(9901, null)
        assertEquals("window.showVerifyUI()", shadowOf(activity.findViewById<WebView>(R.id.webView_pg)).lastEvaluatedJavascript)

        activity.startActivityForResult(Intent("facebook"), 64206)
        answer(64206, null)
        assertEquals(2, handled)
    }
}
