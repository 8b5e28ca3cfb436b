/*
 * Checks the Firebase messaging service and the update listener. Messages built from bundles are
 * handed straight to the service, and the test reads what reaches the shadow NotificationManager.
 * For updates, a FakeAppUpdateManager answers the update check, and the listener's success
 * callback runs once the main looper is idled.
 */
package com.solsator.posbytzcustomerapp

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.firebase.messaging.RemoteMessage
import com.meengal.tnfdc.R

import helpers.AppUpdateListener

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingAndUpdateTest {

    /**
     * setupService creates the service and runs its onCreate, so it is ready to take messages.
     */
    private val service = Robolectric.setupService(InAppFirebaseMessagingService::class.java)
    private val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))

    /**
     * The bundle carries a notification payload with a title and, when one is given, a body. A
     * null body leaves that key out.
     */
    private fun notificationMessage(title: String, body: String?) = RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1")
        putString("gcm.n.title", title)
        if (body != null) putString("gcm.n.body", body)
    })

    @Test
    fun notificationPayloadPostsANotificationThatOpensTheApp() {
        service.onMessageReceived(notificationMessage("Order ready", "Collect it at the counter"))
        // single() also asserts that exactly one notification was posted.
        val posted = notifications.allNotifications.single()
        assertEquals("Order ready", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Collect it at the counter", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        // After a second post there is still only one notification, and it holds the new title.
        // One channel serves both posts.
        service.onMessageReceived(notificationMessage("Title only", null))
        assertEquals("Title only", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals(1, notifications.notificationChannels.size)
    }

    @Test
    fun dataOnlyMessagePostsNothing() {
        // A message with only data and no notification payload must post nothing.
        service.onMessageReceived(RemoteMessage.Builder("shop@fcm.example").addData("order", "42").build())
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun availableImmediateUpdateStartsTheImmediateFlow() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val noUpdate = FakeAppUpdateManager(activity)
        noUpdate.appUpdateInfo.addOnSuccessListener(AppUpdateListener(noUpdate, activity))
        // The fake reports no update, so the listener's check fails and no flow starts.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(noUpdate.isImmediateFlowVisible)

        val update = FakeAppUpdateManager(activity)
        // The fake now offers version 19 and allows the immediate type, so both of the listener's
        // conditions hold.
        update.setUpdateAvailable(19, AppUpdateType.IMMEDIATE)
        update.appUpdateInfo.addOnSuccessListener(AppUpdateListener(update, activity))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(update.isImmediateFlowVisible)
    }
}
