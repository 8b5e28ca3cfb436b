/*
 * Checks MainActivity's screens and page loading while Robolectric's shadow ConnectivityManager
 * switches the connection on and off. The tests drive the WebViewClient that the activity
 * installed by calling its callbacks directly with stubbed requests and errors. They then check
 * which layouts are visible, which URL was loaded last and the activity's hasLoadError flag.
 * start(false) clears the active network before the activity is built, so the activity is offline
 * from creation on.
 */
package com.solsator.posbytzcustomerapp

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import bridge.WebAppInterface
import com.meengal.tnfdc.R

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

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    /**
     * The default connected network is saved before any test clears it, so a test can put it back
     * later to simulate reconnecting.
     */
    private val connected = connectivityManager.activeNetworkInfo
    private val connectivity = shadowOf(connectivityManager)

    private fun start(online: Boolean = true): MainActivity {
        if (!online) connectivity.setActiveNetworkInfo(null)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun MainActivity.loadedUrl() = shadowOf(findViewById<WebView>(R.id.webView)).lastLoadedUrl

    /**
     * These are the client callbacks a WebView would call, so calling them directly reproduces
     * page events without any network.
     */
    private fun MainActivity.client(): WebViewClient = shadowOf(findViewById<WebView>(R.id.webView)).webViewClient

    @Test
    fun startShowsTheStartScreenWithTheVersion() {
        val activity = start()
        assertEquals("Version 2.1", activity.findViewById<TextView>(R.id.tv_version).text.toString())
        assertTrue(activity.visible(R.id.rl_progress_layout))
    }

    @Test
    fun onlineStartLoadsTheShopPageWithBridgeAndUserAgent() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://shop.example/", activity.loadedUrl())
        assertTrue(shadowOf(webView).getJavascriptInterface(activity.getString(R.string.bridge)) is WebAppInterface)
        val userAgent = webView.settings.userAgentString
        // The user agent begins with the app name, the version, the package and build 18. The
        // build type and WebView details come further on.
        assertTrue(userAgent, userAgent.startsWith(activity.getString(R.string.app_name) + "/2.1(com.meengal.tnfdc;build:18;"))
        assertTrue(userAgent, userAgent.contains(";buildType:debug;webview:"))
        // A URL on the shop's own site stays in the WebView and returns false. Any other site
        // returns true and goes to an outside activity that gets the URL as its data.
        assertFalse(activity.client().shouldOverrideUrlLoading(webView, request("https://shop.example/cart")))
        assertTrue(activity.client().shouldOverrideUrlLoading(webView, request("https://other.example/")))
        assertEquals("https://other.example/", shadowOf(activity).nextStartedActivity.dataString)

        activity.client().onPageFinished(webView, "https://shop.example/")
        // The main looper's clock is advanced by hand. At 2999 ms after the page finishes, the
        // progress layout still shows, and at 3000 ms it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999))
        assertTrue(activity.visible(R.id.rl_progress_layout))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rl_progress_layout).visibility)
    }

    @Test
    fun offlineStartLoadsNothingAndMarksTheLoadError() {
        val activity = start(online = false)
        // Offline, no URL is loaded at all, but hasLoadError is set, so a later reload or
        // reconnection knows to load the page.
        assertNull(activity.loadedUrl())
        assertTrue(activity.hasLoadError)
    }

    @Test
    fun reloadLoadsTheVisiblePageOnlyWithAConnection() {
        val offline = start(online = false)
        // With no connection the reload button loads nothing. After the network is restored, the
        // same button loads the shop page.
        offline.findViewById<View>(R.id.btn_reload).performClick()
        assertNull(offline.loadedUrl())
        connectivity.setActiveNetworkInfo(connected)
        offline.findViewById<View>(R.id.btn_reload).performClick()
        assertEquals("https://shop.example/", offline.loadedUrl())

        val failed = start()
        // A main-frame failure puts the activity into its error state, and a reload with a
        // connection takes it back out. The web view shows again, the error screen hides and the
        // flag clears.
        failed.client().onReceivedError(failed.findViewById(R.id.webView), request(), error(-2))
        failed.findViewById<View>(R.id.btn_reload).performClick()
        assertTrue(failed.visible(R.id.rl_web_view))
        assertEquals(View.GONE, failed.findViewById<View>(R.id.rl_error).visibility)
        assertEquals(false, failed.hasLoadError)
    }

    @Test
    fun connectivityChangesShowTheOfflineScreenAndLoadAFailedPageAgain() {
        val activity = start(online = false)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        // The broadcast only reaches its receiver once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.visible(R.id.offline_screen))

        connectivity.setActiveNetworkInfo(connected)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.offline_screen).visibility)
        // The activity started offline, so hasLoadError was already set, and the first connected
        // broadcast loads the page again.
        assertEquals("https://shop.example/", activity.loadedUrl())
    }

    @Test
    fun loadErrorsShowTheErrorScreenForTheirCodesOnly() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val badGateway = WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null)
        // None of these four failures may show the error screen. They are a 404 on the main frame,
        // and a 502, a -2 and a -1 on requests outside the main frame.
        activity.client().onReceivedHttpError(webView, request(), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        activity.client().onReceivedHttpError(webView, request("https://shop.example/api", mainFrame = false), badGateway)
        activity.client().onReceivedError(webView, request("https://cdn.example/shop.js", mainFrame = false), error(-2))
        activity.client().onReceivedError(webView, request("data:text/plain,shop", mainFrame = false), error(-1))
        assertTrue(activity.visible(R.id.rl_web_view) && !activity.visible(R.id.rl_error))

        // The same 502 shows the error screen once it comes from the main frame.
        activity.client().onReceivedHttpError(webView, request(), badGateway)
        assertTrue(activity.visible(R.id.rl_error) && !activity.visible(R.id.rl_web_view))

        for (code in listOf(-2, -1)) {
            // A fresh activity for each code keeps the error state of the previous loop from
            // hiding a failure.
            val failing = start()
            failing.client().onReceivedError(failing.findViewById(R.id.webView), request(), error(code))
            assertTrue(failing.visible(R.id.rl_error) && !failing.visible(R.id.rl_web_view) && failing.hasLoadError)
        }
    }

    /**
     * Only the URL and the main-frame flag change between tests. The defaults describe a GET of
     * the shop page in the main frame.
     */
    private fun request(url: String = "https://shop.example/", mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }
}
