package com.solvotia.player.utils

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.emarsys.Emarsys
import com.emarsys.service.EmarsysMessagingServiceUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.solvotia.player.MainActivity
import com.solvotia.player.R
import com.solvotia.player.Utils

class MyMessagingService : FirebaseMessagingService() {
    private val TAG = "MyMessagingService"
    private val REQUEST_CODE = 1
    private val NOTIFICATION_ID = 6578

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Both Emarsys and AppsFlyer get every refreshed token, so each keeps sending to this
        // device.
        Emarsys.push.setPushToken(token)
        //Send new Token to Appsflyer
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // AppsFlyer uninstall-tracking pushes are silent. They return before the settings check
        // and never show anything.
        if (remoteMessage.data.containsKey("af-uinstall-tracking")) return
        //Show notification if user has enabled it in settings
        if (Utils.loadNotifications(applicationContext)) {
            /*
              Emarsys logic to see if notification came from Emarsys or not
            */
            val handled = EmarsysMessagingServiceUtils.handleMessage(this, remoteMessage)
            // Only pushes Emarsys did not handle reach the app's own notification below.
            if (!handled) {
                //Handle your mobile push
                Log.d(TAG, "Push message handled by app")

                // The data map may be empty, and then the title and body passed below are null.
                val data = remoteMessage.data
                if (!data.isNullOrEmpty()) {
                    Log.d(TAG, "Message data payload: " + remoteMessage.data)
                }

                // Check if message contains a notification payload.
                if (remoteMessage.notification != null) {
                    Log.d(
                        TAG, "Message Notification Body: " + remoteMessage.notification?.body
                    )
                }

                /*
             * Here we create our own notification
             * from the "title" and "body" keys of the data payload
            */
                showNotifications(
                    remoteMessage.data["title"], remoteMessage.data["body"], remoteMessage.data["fixture"]
                )
            } else {
                Log.d(TAG, "Push message handled by Emarsys")
            }
        }
    }

    /**
    * Create And show notification
     */
    private fun showNotifications(title: String?, msg: String?, fixture: String?) {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // A message that names a fixture (JSON, as reminders carry it) opens it, as MainActivity
        // reads the extras of a notification.
        if (fixture != null) notificationIntent.putExtra("notification", true).putExtra("fixture", fixture)
        // Fixed request code with FLAG_UPDATE_CURRENT means all these notifications share one
        // PendingIntent, with the latest extras replacing earlier ones.
        val pendingIntent = PendingIntent.getActivity(
            this,
            REQUEST_CODE,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification: Notification
        // Checking if the sdk version is over Oreo needs a channel for your Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Posts to the channel that NotificationService.createChannel registers under the same
            // CHANNEL_ID; it is created here too, as a phone drops posts to a missing channel.
            NotificationService.createChannel(this)
            notification = Notification.Builder(
                this, NotificationService.CHANNEL_ID
            )
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.thefaplayer_black)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        this.resources,
                        R.mipmap.ic_launcher_round
                    )
                )
                .setAutoCancel(true).setContentTitle(title)

                .setStyle(Notification.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .build()

        } else {
            // Before Oreo there is no channel, so priority and sound are set on the notification
            // itself.
            notification = Notification.Builder(this)
                .setContentIntent(pendingIntent).setSmallIcon(R.drawable.thefaplayer_black)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        this.resources,
                        R.mipmap.ic_launcher_round
                    )
                )
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX).setContentTitle(title)

                .setStyle(Notification.BigTextStyle().bigText(msg))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(msg).build()
        }
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // A fixed ID makes each new push replace the previous one instead of stacking.
                notificationManager.notify(NOTIFICATION_ID, notification)

    }
}
