/*
 * Hosts the shop's web app in a WebView and connects it to native features. onCreate lays out the
 * screen, tags crash reports and subscribes to a push topic. It then checks connectivity and
 * either loads the page through loadWebPage or marks a load error, and finally wires the reload
 * button and an update check. loadWebPage configures the WebView, adds the JavaScript bridge and a
 * custom user agent, and installs a client that swaps to the error screen on failures. Results
 * from Google sign-in, location settings and permission prompts come back here and reach the page
 * through runJavaScript, which calls optional window functions.
 */
package com.solsator.posbytzcustomerapp

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import bridge.WebAppInterface

import com.facebook.AccessToken
import com.facebook.internal.CallbackManagerImpl
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.button.MaterialButton
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.meengal.tnfdc.BuildConfig
import com.meengal.tnfdc.R

import helpers.AppUpdateListener
import helpers.ConnectivityReceiver
import helpers.LocationHelper

import org.json.JSONObject

class MainActivity: AppCompatActivity() {

    /**
     * Built in onCreate, registered at the first onResume and unregistered in onDestroy.
     */
    private var connectivityReceiver: ConnectivityReceiver? = null
    /**
     * Keeps onResume from registering the receiver more than once.
     */
    private var connectivityReceiverRegistered = false
    var isFirstLoad = false
    /**
     * Set when the page could not load, either because there was no network at start or because
     * the WebView client saw a main-frame error. Cleared each time loadWebPage runs.
     */
    var hasLoadError = false
    /**
     * Receives every activity result that the Google sign-in and location-settings branches do not
     * claim.
     */
    var activityResultHandler: CallbackManagerImpl? = null
    /**
     * A result with this code calls window.showVerifyUI() in the webView_pg view.
     */
    private val verifyRequestCode = 9901

    // Needed location permission to get user location
    var permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

   /**
    * Lazy, so the view lookup waits until first use; that first use must come after
    * setContentView.
    */
   private val versionView: Lazy<TextView> = lazy { findViewById<TextView>(R.id.tv_version) }

    val googleSignInRequestCode = 100
    /**
     * One object is reused for every sign-in result, and its data key is overwritten or removed
     * each time.
     */
    var dataJson: JSONObject = JSONObject()

    val locationPermissionRequestCode = 1
    private val cameraPermissionRequestCode = 2
    private val notificationPermissionRequestCode = 3
    private val storagePermissionRequestCode = 4
    /**
     * When a result with this code comes back, the location is fetched again whatever the result
     * code was.
     */
    val locationSettingsRequestCode = 1001

    /**
     * Sign-in and location-settings codes are handled in the chain below. Every other code,
     * including the verify code, goes to activityResultHandler. The verify check after the chain
     * then runs for any code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == googleSignInRequestCode) {
            // Reads the Google account from the returned intent. getResult throws ApiException
            // when sign-in failed or was cancelled.
            val completedTask: Task<GoogleSignInAccount> = GoogleSignIn
                .getSignedInAccountFromIntent(data)
            var account: GoogleSignInAccount? = null
            try {
                account = completedTask.getResult(ApiException::class.java)
                if (account != null) {
                    // The page receives {data: {id, name, given_name, family_name, image_url,
                    // email}}. A field that is null, such as a missing family name, is left out,
                    // because JSONObject.put with null removes the key.
                    val jsonObj = JSONObject()
                    jsonObj.put("id", account.getId())
                    jsonObj.put("name", account.getDisplayName())
                    jsonObj.put("given_name", account.getGivenName())
                    jsonObj.put("family_name", account.getFamilyName())
                    jsonObj.put("image_url", account.getPhotoUrl())
                    jsonObj.put("email", account.getEmail())

                    Log.e("data","=-=-"+this.dataJson.put("data", jsonObj))
                    // The window.emitSocialPlatform && guard turns the call into a no-op when the
                    // page has not defined that function.
                    runJavaScript("window.emitSocialPlatform && emitSocialPlatform(" + this.dataJson.put("data", jsonObj) + ")")
                } else {
                    // Putting null removes the data key, so on failure the page receives an object
                    // with no data key.
                    runJavaScript("window.emitSocialPlatform && emitSocialPlatform(" + this.dataJson.put("data", null) + ")")
                }


            } catch (e: ApiException) {
                e.printStackTrace()
                runJavaScript("window.emitSocialPlatform && emitSocialPlatform(" + this.dataJson.put("data", null) + ")")

            }

        } else if (requestCode == locationSettingsRequestCode) {
            // A new LocationHelper reports the position; this runs whether or not the user turned
            // location on.
            LocationHelper().getCurrentLocation(this@MainActivity)
        } else {
            activityResultHandler?.onActivityResult(requestCode,resultCode,data)
        }


    // This check sits outside the chain above, so a verify result is also passed to
    // activityResultHandler before the page is told.
    if (requestCode == (verifyRequestCode)) {
            findViewById<WebView>(R.id.webView_pg).evaluateJavascript(
                "window.showVerifyUI()",
                { }
            )
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        // Hides the status bar through the legacy system UI flags.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        val crashlytics = FirebaseCrashlytics.getInstance()

        val identifier = resources.getString(R.string.app_name) + ":" + "https://shop.example/".substringAfter(
            "="
        )
        crashlytics.setUserId(identifier)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the list becomes [ACCESS_FINE_LOCATION, POST_NOTIFICATIONS], because
            // posting notifications needs a runtime grant there.
            permissions = permissions.plus(Manifest.permission.POST_NOTIFICATIONS)
        }

        versionView.value.text = "Version 2.1"
        // Created here but registered only in onResume.
        connectivityReceiver = ConnectivityReceiver(this@MainActivity)


        val cookieManager: CookieManager = CookieManager .getInstance()
        cookieManager.acceptCookie()

        // Created before any result can arrive. Next, the device joins the push topic named after
        // the app with spaces turned into underscores, so "My Shop" becomes "My_Shop".
        activityResultHandler = CallbackManagerImpl()
        //notification into default topics
        FirebaseMessaging.getInstance()
            .subscribeToTopic(resources.getString(R.string.app_name).replace(" ", "_"))
            .addOnCompleteListener { }

        val isLoggedIn: Boolean

        val accessToken = AccessToken.getCurrentAccessToken()
         // A Facebook login counts only when a token exists and has not expired; the value is only
         // logged.
         isLoggedIn = accessToken != null && !accessToken.isExpired

        Log.e("isLoggedIn","--->"+isLoggedIn.toString())

        var isNetworkConnected=false
        try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val  activeNetworkInfo = connectivityManager.activeNetworkInfo
            // Any failure while reading the network state is treated as offline.
            isNetworkConnected=activeNetworkInfo != null && activeNetworkInfo.state === NetworkInfo.State.CONNECTED
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            isNetworkConnected=false

        }


        // When offline at start, the page is not loaded and hasLoadError is set; the reload button
        // retries later.
        if(isNetworkConnected){
            loadWebPage()
        }else{
            hasLoadError=true
        }
         // Reload checks connectivity again and reloads only when a network is up; otherwise
         // nothing changes.
         findViewById<MaterialButton>(R.id.btn_reload).setOnClickListener(View.OnClickListener {

            when (it.id) {

                R.id.btn_reload -> {

                    try {
                        val isOn = checkConn()
                        if(isOn) loadWebPage()

                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }



                }

            }
        })

        // for update
        try {
            // The update check runs asynchronously, and AppUpdateListener receives the update info
            // along with the manager and this activity. Errors while creating the manager are
            // printed and ignored.
            val appUpdateManager: AppUpdateManager =
                AppUpdateManagerFactory.create(/* context = */ this)

            val appUpdateInfoTask = appUpdateManager.appUpdateInfo
            // for update checking
                appUpdateInfoTask.addOnSuccessListener(
                    AppUpdateListener(appUpdateManager, this)

                )

        }catch (e:Exception){
                e.printStackTrace()

            }

        }

    /**
     * Uses the same test as onCreate: true only when an active network exists and reports
     * CONNECTED. Returns false when there is no network or any exception is thrown.
     */
    fun checkConn(): Boolean {
        var isConnected=false
        try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            isConnected=activeNetworkInfo != null && activeNetworkInfo.state == NetworkInfo.State.CONNECTED
        } catch (e: java.lang.Exception) {
            isConnected=false
            e.printStackTrace()

        }
    return isConnected

    }

/**
 * Posts to the UI thread so it can be called from any thread, such as the bridge or Play
 * callbacks. The script's return value is ignored.
 */
fun runJavaScript(script:String){
    runOnUiThread { findViewById<WebView>(R.id.webView).evaluateJavascript(
        script, null)
    }
}

    /**
     * While webView_pg is showing, back does nothing; otherwise the page's window.back handles it
     * if defined. Because super is not called, back never closes the activity here.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webView_pg).visibility == View.VISIBLE){
         }
        else runJavaScript("window.back && window.back()")
    }

    override fun onDestroy() {
        super.onDestroy()
        val connectivityReceiver = connectivityReceiver
        // Unregisters the receiver that onResume registered.
        if (connectivityReceiver != null) unregisterReceiver(connectivityReceiver)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            cameraPermissionRequestCode -> {
                if (grantResults.isNotEmpty()) {
                    val cameraAccepted = grantResults[0]
                    // Check if any of the requested permissions are denied
                    val areAllRequestsGranted = cameraAccepted == PackageManager.PERMISSION_GRANTED

                    // If permissions are denied, return
                    if (!areAllRequestsGranted) {


                        return
                    }
                }
                return
            }
            notificationPermissionRequestCode -> {
                if (grantResults.isNotEmpty()) {
                    val notificationAccepted = grantResults[0]
                    // Check if any of the requested permissions are denied
                    val areAllRequestsGranted = notificationAccepted == PackageManager.PERMISSION_GRANTED

                    // If permissions are denied, return
                    if (!areAllRequestsGranted) {


                        return
                    }
                }
                return
            }
            // An empty result, as from an interrupted prompt, counts as denied, so the page gets
            // emitCurrentLocation(null).
            locationPermissionRequestCode -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationHelper().getCurrentLocation(this)
                } else runJavaScript("window.emitCurrentLocation && emitCurrentLocation(null)")
            }
            storagePermissionRequestCode->{
                if (grantResults.isNotEmpty()) {

                    // Check if any of the requested permissions are denied
                    val allPermissionsGranted = (
                                grantResults[0] == PackageManager.PERMISSION_GRANTED)

                    if (allPermissionsGranted) {

                    } else {


                    }
                }

            }

        }
    }
    override fun onResume() {
        super.onResume()
        // Registered at the first resume only; onDestroy unregisters it.
        if (connectivityReceiverRegistered) return
        val intentFilter = IntentFilter()
        // Listens for the connectivity change broadcast with the receiver built in onCreate.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(connectivityReceiver, intentFilter)
        connectivityReceiverRegistered = true
    }


    /**
     * Resets the UI to the web view with the progress indicator showing, configures the WebView
     * and loads the shop. The reload button calls this again, so every setting, the bridge and the
     * client are applied again on each reload.
     */
    fun loadWebPage() {

        if (findViewById<ProgressBar>(R.id.progress).visibility != View.VISIBLE)  findViewById<ProgressBar>(R.id.progress).setVisibility(View.VISIBLE)
        // A page that loads again replaces the error screen.
        hasLoadError = false
        findViewById<RelativeLayout>(R.id.rl_error).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rl_web_view).visibility = View.VISIBLE

        // JavaScript, file access and content access are enabled for the page and its bridge,
        // while saving form data and passwords is turned off.
        findViewById<WebView>(R.id.webView).getSettings().setJavaScriptEnabled(true)
        findViewById<WebView>(R.id.webView).getSettings().setAllowFileAccess(true)

        findViewById<WebView>(R.id.webView).getSettings().setLoadWithOverviewMode(true)
        findViewById<WebView>(R.id.webView).getSettings().setUseWideViewPort(true)
        findViewById<WebView>(R.id.webView).getSettings().setAllowContentAccess(true)
        findViewById<WebView>(R.id.webView).getSettings().setSaveFormData(false)
        findViewById<WebView>(R.id.webView).getSettings().setSavePassword(false)


        // Safe Browsing exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) findViewById<WebView>(R.id.webView).getSettings()


        .setSafeBrowsingEnabled(true) // api 26
        // Turns on hardware acceleration for the window and gives the WebView a hardware layer.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        findViewById<WebView>(R.id.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        val cookieManager: CookieManager = CookieManager .getInstance()
        // Remote debugging of the WebView's contents is on for every build type except release.
        if (!BuildConfig.BUILD_TYPE.equals("release")) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // DOM storage lets the page keep data in localStorage and sessionStorage.
        findViewById<WebView>(R.id.webView).getSettings().setDomStorageEnabled(true)

        var webAppInterface=WebAppInterface(this)
        // The page reaches WebAppInterface as a window object named by the bridge string resource.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(
            webAppInterface,resources.getString(R.string.bridge)
        )

        val property = System.getProperty("http.agent")
        // Produces
        // App/2.1(package;build:18;<http.agent>;uuid:<ANDROID_ID>;buildType:<type>;webview:<current
        // agent>). The WebView's agent is read here, before it is replaced below.
        val systemUserAgent =
            resources.getString(R.string.app_name) + "/" + "2.1" + "(" + applicationContext.packageName + ";" + "build:" + "18" + ";" + property + ";" + "uuid:" + Settings.Secure.getString(
                contentResolver,
                Settings.Secure.ANDROID_ID
            ) + ";" + "buildType:" + BuildConfig.BUILD_TYPE + ";" + "webview:" + findViewById<WebView?>(
                R.id.webView
            ).settings.userAgentString + ")"

        findViewById<WebView>(R.id.webView).getSettings().setUserAgentString(systemUserAgent)
        findViewById<WebView>(R.id.webView).loadUrl("https://shop.example/")
        // The client's callbacks drive the loading overlay and the error screens for each load.
        findViewById<WebView>(R.id.webView).setWebViewClient(object : WebViewClient() {
            // Runs for each finished page, including failed ones. The loading overlay is hidden
            // after 3000 ms on the handler of the current (main) thread.
            override  fun onPageFinished(view: WebView?,url: String?) {

                // hide the loading layout a moment after the page has loaded
                Handler().postDelayed({
                    findViewById<RelativeLayout>(R.id.rl_progress_layout).visibility = View.GONE
                },3000)

                super.onPageFinished(view, url)

            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {

                Log.e("error?.errorCode", "==>>> " + error?.errorCode)
                val host = request!!.url.host
                // Only when the page itself fails, from the shop or with one of these codes, does the
                // error screen replace the web view; other load errors leave the current page shown.
                if (request.isForMainFrame && (host == "shop.example" || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (error?.errorCode == -2 || error?.errorCode == -8 || error?.errorCode == -6))) {
                    // Sets hasLoadError and shows the error screen, hiding the offline screen, the
                    // web view and the loading overlay.
                    hasLoadError = true
                    findViewById<RelativeLayout>(R.id.rl_error).visibility = View.VISIBLE
                    findViewById<RelativeLayout?>(R.id.offline_screen).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rl_web_view).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rl_progress_layout).visibility = View.GONE

                    super.onReceivedError(view, request, error)
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                Log.e("errorResponse", "== " + errorResponse?.statusCode)
                // Of the page's own HTTP errors only 502 switches to the error screen; the page stays
                // visible for any other status and for a failed sub-resource.
                if (request?.isForMainFrame == true && errorResponse?.statusCode == 502) {
                    hasLoadError = true
                    findViewById<RelativeLayout>(R.id.rl_error).visibility = View.VISIBLE
                    findViewById<RelativeLayout?>(R.id.offline_screen).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rl_web_view).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rl_progress_layout).visibility = View.GONE
                }
                super.onReceivedHttpError(view, request, errorResponse)
            }

            // Only the shop's own pages, which the bridge is for, open in the web view; a link to
            // another site opens in the phone's browser.
            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Sub-frame loads and shop URLs return false, so the WebView loads them itself.
                if (!request!!.isForMainFrame || request.url.host == "shop.example") return false
                // If no app can open the link, the error is printed and the navigation is still
                // cancelled by returning true.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                return true
            }

            // Only defers to the default behaviour.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

                super.onPageStarted(view, url, favicon)
            }

        })
    }
    companion object{

        const val ZERO = 0
    }

}
