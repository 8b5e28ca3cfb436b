/*
 * Turns Firebase Cloud Messaging messages that carry a notification payload into a system
 * notification. onMessageReceived takes the title and body and hands them to showNotification.
 * showNotification builds a tap intent that opens MainActivity, makes sure the "messages" channel
 * exists on Oreo and later, and posts the notification. New registration tokens are only logged.
 */
package com.solsator.posbytzcustomerapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.meengal.tnfdc.R

class InAppFirebaseMessagingService : FirebaseMessagingService() {
    private val logTag="InAppFMS"
    override fun onMessageReceived(message: RemoteMessage) {

        // Check if message contains a notification payload.
        val notification: RemoteMessage.Notification? = message.notification

        // Messages without a notification payload, such as data-only messages, are dropped here
        // and no notification is shown.
        if (notification != null) {

        Log.e("GCM notif",notification.body+" "+notification.title)

        // Any exception while building or posting the notification is printed and swallowed, so
        // one bad message does not crash the service.
        try {
            val myMessage = notification.body
            val title = notification.title

            showNotification(myMessage, title)

        } catch (e: java.lang.Exception) {
            e.printStackTrace()

        }}
    }

    private fun showNotification(myMessage: String?, title: String?) {
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // closed and it is brought forward instead of a second copy being stacked on top.
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent: PendingIntent
        // From Android 12 (S) a PendingIntent must state its mutability, so newer versions use
        // FLAG_IMMUTABLE. Older versions use FLAG_ONE_SHOT, which lets the intent fire only once.
        pendingIntent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT
            )
        } else {
            PendingIntent.getActivity(
                this,
                0 /* Request code */,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        }

        // The id of the one channel that every message goes to.
        val channelId: String = "messages"
        val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(
            RingtoneManager.TYPE_NOTIFICATION
        )
        // A null title falls back to the app name. Auto-cancel is off, so tapping the notification
        // opens the app but leaves the notification in the shade.
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(if (title != null) title else resources.getString(R.string.app_name))
                .setContentText(myMessage)
                .setAutoCancel(false)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        val notificationManager: NotificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every message goes to the same channel, named after the app, so its settings hold.
            val channel = NotificationChannel(
                channelId,
                resources.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }
        // Because the id is fixed at 0, each new message replaces the previous notification rather
        // than adding another one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())

    }

    /**
     * The refreshed token is only logged and is not sent anywhere from here.
     */
    override fun onNewToken(token: String) {
        Log.e(logTag,"onNewToken: "+token)
    }


}
