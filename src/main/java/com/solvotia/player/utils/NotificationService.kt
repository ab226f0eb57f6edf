/*
 * Builds local notifications from intents queued with enqueueWork. Each job creates the channel
 * first. The job posts only when the intent's "timestamp" extra is set and under 15 minutes old.
 * Tapping the notification opens SplashActivity with every extra of the queued intent. The "id"
 * extra serves as both the PendingIntent request code and the notification ID.
 */
package com.solvotia.player.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.JobIntentService
import com.solvotia.player.R
import com.solvotia.player.SplashActivity
import java.util.Calendar
import java.util.Date

class NotificationService : JobIntentService() {
    val TAG = this.javaClass.simpleName
    /**
     * Overwritten by each job just before it is posted.
     */
    private lateinit var mNotification : Notification
    companion object {
        const val CHANNEL_ID = "match_notification"
        const val CHANNEL_NAME = "Match Notification"
        /**
         * Computed once, when the companion is first used. All work queued in that process
         * therefore shares one job ID, which JobIntentService needs for a given service class.
         */
        var SERVICE_JOB_ID = (System.currentTimeMillis() / 1000).toInt()

        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, NotificationService::class.java, SERVICE_JOB_ID, work)
        }

        /**
         * Runs on every job and before every push (MyMessagingService). Creating a channel whose ID
         * already exists does not reset its importance or the user's settings.
         */
        fun createChannel(context: Context) {
            // Create channel to show notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager =
                    context.applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                val mChannel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                )
                mChannel.enableVibration(true)
                mChannel.setShowBadge(true)
                mChannel.enableLights(true)
                mChannel.lightColor = Color.parseColor("#e8334a")
                mChannel.description = context.getString(R.string.local_notification_channel)
                mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(mChannel)
            }
        }
    }

    override fun onHandleWork(intent: Intent) {
        onHandleIntent(intent)
    }

    private fun onHandleIntent(intent: Intent?) {
        createChannel(this)
        // Stays 0 when there are no extras, and then nothing is posted.
        var expires :Long = 0
        val current = Calendar.getInstance().timeInMillis
        if(intent != null && intent.extras != null)
            expires = intent.extras!!.getLong("timestamp", 0)
        // Example: a timestamp 10 minutes old gives 600000 < 900000, so it is posted; at 20
        // minutes it is dropped. A future timestamp gives a negative difference and also passes.
        if(expires > 0 && current - expires < 1000*60*15) { //only if the timestamp is set and less than 15 minutes old
            val notificationManager: NotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val splashScreenIntent = Intent(this, SplashActivity::class.java)
            //We want notification information
            val notificationTitle = intent?.getStringExtra("title")
            val notificationMessage = intent?.getStringExtra("message")
            // Seconds since the epoch, reduced modulo Int.MAX_VALUE so the value fits in an Int,
            // used when there is no "id" extra.
            var notificationRequestCode = ((Date().time / 1000L) % Int.MAX_VALUE).toInt()
            if (intent != null) {
                // Reading a Long truncates it to Int. The same ID replaces both an earlier
                // notification and its PendingIntent, while distinct IDs coexist.
                notificationRequestCode = intent.getLongExtra(
                    "id",
                    notificationRequestCode.toLong()
                ).toInt()
            }

            if (intent != null && intent.extras != null) {
                // Passes everything on, including title, message, id and timestamp, to
                // SplashActivity.
                splashScreenIntent.putExtras(intent.extras!!)
            }
            // Needed because the activity is started from a notification, outside any existing
            // task.
            splashScreenIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            Calendar.getInstance().apply { timeInMillis = expires }
            //Info to start next activity after press on notification
            val appsflyerPendingIntent: PendingIntent = PendingIntent.getActivity(
                applicationContext,
                notificationRequestCode,
                splashScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            //Create notification
            val resources = this@NotificationService.resources
            // Applied only on the pre-Oreo path; on Oreo and later the channel governs sound.
            val notificationSound: Uri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            //Check if the sdk version is over Oreo needs a channel for your Notification
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Oreo and later, priority and sound come from the channel's IMPORTANCE_HIGH,
                // not from the builder.
                mNotification = Notification.Builder(this, CHANNEL_ID)
                    .setContentIntent(appsflyerPendingIntent)
                    .setSmallIcon(R.drawable.thefaplayer_black)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            resources,
                            R.mipmap.ic_launcher_round
                        )
                    )
                    .setAutoCancel(true)
                    .setContentTitle(notificationTitle)
                    .setStyle(Notification.BigTextStyle().bigText(notificationMessage))
                    .setContentText(notificationMessage)
                    .build()

            } else {
                mNotification = Notification.Builder(this)
                    .setContentIntent(appsflyerPendingIntent)
                    .setSmallIcon(R.drawable.thefaplayer_black)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            resources,
                            R.mipmap.ic_launcher_round
                        )
                    )
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentTitle(notificationTitle)
                    .setStyle(Notification.BigTextStyle().bigText(notificationMessage))
                    .setSound(notificationSound)
                    .setContentText(notificationMessage)
                    .build()
            }
            notificationManager.notify(notificationRequestCode, mNotification)

        }
    }
}
