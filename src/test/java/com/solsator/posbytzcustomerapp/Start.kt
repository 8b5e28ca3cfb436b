package com.solsator.posbytzcustomerapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import com.meengal.tnfdc.R

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * The start (README): Robolectric stands in for the phone. The launcher's intent starts MainActivity (create, start,
 * resume); this prints what the screen shows and saves a picture of it as target/start.png.
 * Not part of the test suite: `mvn test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun launch() {
        val application = RuntimeEnvironment.getApplication()
        val launchIntent = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent).create().start().resume().visible().get()
        shadowOf(activity.mainLooper).idle()

        val webView = activity.findViewById<WebView>(R.id.webView)
        val screens = mapOf("rl_web_view" to R.id.rl_web_view, "rl_progress_layout" to R.id.rl_progress_layout,
            "rl_error" to R.id.rl_error, "offline_screen" to R.id.offline_screen)
        println("launched: " + launchIntent.component!!.className)
        println("version text: " + activity.findViewById<TextView>(R.id.tv_version).text)
        println("visible screens: " + screens.filter { activity.findViewById<View>(it.value).isShown }.keys)
        println("page loaded: " + shadowOf(webView).lastLoadedUrl)
        println("user agent: " + webView.settings.userAgentString)

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val picture = File("target/start.png")
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: " + picture.absolutePath)
    }
}
