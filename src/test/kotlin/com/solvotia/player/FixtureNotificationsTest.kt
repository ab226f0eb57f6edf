/*
 * Drives the app under Robolectric from the Live tab to fixture detail screens, then checks
 * playback buttons, kick-off reminders set through AlarmManager, pushes from the messaging
 * service, and the refusal of both once notifications were declined. The shadow scheduler records
 * every work intent that NotificationService enqueues. runNotificationWork replays those intents
 * through onHandleWork, and deliver hands an alarm's PendingIntent straight to the manifest
 * receiver it names, so the whole reminder chain runs inside the test. The recorded list lives in
 * a companion object, so it outlasts a single test and must be cleared in boot.
 */
package com.solvotia.player

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.BroadcastReceiver
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.emarsys.Emarsys
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import com.solvotia.player.adapters.FixtureListAdapter
import com.solvotia.player.utils.MyMessagingService
import com.solvotia.player.utils.NotificationService
import java.io.File
import java.text.SimpleDateFormat
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowJobScheduler

/** Robolectric's JobScheduler drops the work that JobIntentService enqueues; this one keeps it to be run. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class WorkKeepingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    /**
     * Records the work's intent and then lets the stock shadow handle the job, so scheduling
     * behaves as before. A work item without an intent is not recorded.
     */
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        work.intent?.let { works.add(it) }
        return super.enqueue(job, work)
    }

    companion object {
        /**
         * Shared by every scheduler instance and every test. boot clears it, and
         * runNotificationWork empties it after replaying it.
         */
        val works = mutableListOf<Intent>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WorkKeepingJobScheduler::class])
class FixtureNotificationsTest {
    @Before fun boot() {
        Device.boot()
        // Cleared after booting, so intents a previous test enqueued are never replayed here.
        WorkKeepingJobScheduler.works.clear()
    }
    @After fun shutdown() = Device.shutdown()

    private val context get() = RuntimeEnvironment.getApplication()
    private val notifications get() = context.getSystemService(NotificationManager::class.java)
    /**
     * The shadow exposes the scheduled alarms, whose trigger time and PendingIntent the reminder
     * tests read.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    /** Live tab -> the row showing [label] (once its live check says [live]) -> the detail screen. */
    private fun openFromLive(main: MainActivity, label: String, live: Boolean = false): Activity {
        main.findViewById<View>(R.id.action_item2).performClick()
        val row = Device.row(main, R.id.listFixtures, label)
        val list = main.findViewById<RecyclerView>(R.id.listFixtures)
        // Waits until the adapter's isLive entry at this row's position equals the expected state,
        // so the tap comes after the row's live check has answered and the detail screen opens in
        // that state.
        Device.waitFor("live state") { (list.adapter as FixtureListAdapter).isLive[list.getChildAdapterPosition(row)] == live }
        row.performClick()
        // Polls until follow yields the newly started activity, which is then returned through
        // Device.current.
        Device.waitFor("detail") { Device.follow() != null }
        return Device.current!!
    }

    /** Runs the work enqueued for NotificationService, as JobIntentService runs it on a phone. */
    private fun runNotificationWork() {
        // A freshly created service instance is used only as the receiver for the reflective calls
        // below.
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        // onHandleWork is protected on JobIntentService, so it is reached by reflection and made
        // accessible.
        val handle = NotificationService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        handle.isAccessible = true
        // Runs the recorded intents in enqueue order on the calling thread, then clears the list,
        // so a repeated call inside a wait loop never handles the same work twice.
        WorkKeepingJobScheduler.works.forEach { handle.invoke(service, it) }
        WorkKeepingJobScheduler.works.clear()
    }

    /**
     * Delivers [pending]'s broadcast as a phone does, to the manifest receiver that it names
     * (Robolectric delivers only to receivers whose intent filter matches).
     */
    private fun deliver(pending: PendingIntent) {
        // savedIntent is the intent the PendingIntent was built with; it must name a component, or
        // the !! below throws.
        val intent = shadowOf(pending).savedIntent
        // Looks the component up among the manifest receivers to get its class name, creates it
        // with its no-argument constructor and calls onReceive directly.
        val receiver = context.packageManager.getReceiverInfo(intent.component!!, 0)
        (Class.forName(receiver.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(context, intent)
    }

    /**
     * Title and text as strings; a missing extra becomes the text "null", so a comparison fails
     * with a readable value instead of throwing.
     */
    private val Notification.texts get() =
        listOf(extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT)).map { "$it" }

    /**
     * Builds a data-only RemoteMessage with title, body and, if given, a fixture JSON string, and
     * hands it to a newly created messaging service, as a push that arrives while the app runs.
     */
    private fun push(title: String, body: String, fixture: String? = null) {
        val service = Robolectric.buildService(MyMessagingService::class.java).create().get()
        val message = RemoteMessage.Builder("fans@fcm.googleapis.com").addData("title", title).addData("body", body)
        fixture?.let { message.addData("fixture", it) }
        service.onMessageReceived(message.build())
    }

    @Test
    fun liveFixtureShowsTheMatchAndPlaysVideoOrAudio() {
        val data = Device.dataWith { it }
        File(data, "fixtures.json").apply {
            val video = "\"isLiveUrl\":\"http://localhost/islive/105\"}"
            // After each video media entry whose live URL ends in 105, adds an audio entry with
            // the same live URL, so the semi-final offers both a video button and an audio button.
            writeText(readText().replace(video, "$video,{\"mediaType\":\"audio\",\"entryId\":\"0_f105a\",$video"))
        }
        Device.boot(data)
        val detail = openFromLive(Device.toMain(), "Semi-final", live = true) as UpcomingActivity
        // The start date is parsed as GMT and then formatted in the default zone, which is how the
        // screen shows the local date and time.
        val start = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("GMT") }
            .parse(detail.fixture!!.startDate)
        val shown = listOf("Black Bears", "Gold Stars", "Bear Den", SimpleDateFormat("dd MMM yyyy").format(start),
            SimpleDateFormat("h.mma").format(start) + " - Local Time")
        assertTrue(Device.texts().toString(), Device.texts().containsAll(shown))
        // For a live fixture the reminder row stays hidden.
        assertFalse(detail.findViewById<View>(R.id.layoutNotification).isShown)

        // Each button starts an activity, and nextStartedActivity returns them in order, video
        // first.
        val played = listOf(R.id.btnWatchLive, R.id.btnLiveAudio).map {
            detail.findViewById<Button>(it).performClick()
            shadowOf(context).nextStartedActivity
        }
        assertEquals(listOf(PlayerActivity::class.java.name), played.map { it.component!!.className }.distinct())
        // isVideo defaults to true when absent, so only an explicit false from the audio button
        // gives the second value.
        assertEquals(listOf(true, false), played.map { it.getBooleanExtra("isVideo", true) })
    }

    @Test
    fun kickOffReminderFiresAndItsTapOpensTheEvent() {
        val event = openFromLive(Device.toMain(), "Cup final draw") as UpcomingEventActivity
        event.findViewById<Switch>(R.id.switchNotification).performClick()
        // Turning the switch on schedules an alarm. peek returns the earliest one, and the !!
        // fails the test if none was set.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(Utils.getDateFromString(event.fixture!!.startDate)!!.time, alarm.triggerAtTime)

        // The receiver enqueues work for NotificationService. The wait below replays that work
        // until a notification is posted.
        deliver(alarm.operation!!)
        Device.waitFor("the reminder") {
            runNotificationWork()
            shadowOf(notifications).allNotifications.isNotEmpty()
        }
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals(listOf("Match reminder", "Cup final draw is about to kick off"), shown.texts)

        // The notification's content intent must open the event screen, flagged as coming from a
        // notification.
        shown.contentIntent.send()
        val opened = Device.until(UpcomingEventActivity::class.java)
        assertTrue(opened.intent.getBooleanExtra("notification", false))
        assertTrue("Cup final draw" in Device.texts())
        // The switch shows the stored reminder as on. Clicking it off must cancel the alarm.
        opened.findViewById<Switch>(R.id.switchNotification).apply {
            assertTrue(isChecked)
            performClick()
        }
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun pushShowsItsTitleAndBodyAndANewTokenReachesEmarsys() {
        Device.toMain()
        // A new token handed to the messaging service must reach the Emarsys push module.
        Robolectric.buildService(MyMessagingService::class.java).create().get().onNewToken("token-7")
        assertEquals("token-7", Emarsys.push.pushToken)

        // The fixture travels as a single JSON string in the data, so tapping the notification can
        // open fixture 102's match screen with its teams and stadium.
        push("Kick-off soon", "Green Hawks v Red Lions", """{"id":102,"type":"fixture","name":"Green Hawks v Red Lions",
            "startDate":"2030-05-01T18:00:00","homeTeam":{"id":13,"name":"Green Hawks"},"awayTeam":{"id":11,"name":"Red Lions"},
            "stadium":{"id":3,"name":"Hawk Hill"},"mediaData":[{"mediaType":"video","isLiveUrl":"http://localhost/islive/102"}]}""")
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals(listOf("Kick-off soon", "Green Hawks v Red Lions"), shown.texts)
        // A phone drops a notification whose channel does not exist.
        assertNotNull(notifications.getNotificationChannel(shown.channelId))
        shown.contentIntent.send()
        Device.until(UpcomingActivity::class.java)
        assertTrue(listOf("Green Hawks", "Red Lions", "Hawk Hill").all { it in Device.texts() })
    }

    @Test
    fun withNotificationsOffRemindersAreRefusedAndPushesNotShown() {
        Device.launch()
        // A fresh launch through onboarding in which notifications are declined: the checkbox is
        // ticked, then No is pressed.
        Device.until(OnboardingActivity::class.java).findViewById<Button>(R.id.btnContinue).performClick()
        Device.until(NotificationsActivity::class.java).apply {
            findViewById<CheckBox>(R.id.checkAccept).performClick()
            findViewById<Button>(R.id.btnNo).performClick()
        }
        val event = openFromLive(Device.until(MainActivity::class.java), "Cup final draw")
        val reminder = event.findViewById<Switch>(R.id.switchNotification).apply { performClick() }
        // Instead of scheduling, the switch shows a dialog that points to Settings, then falls
        // back to off.
        assertEquals("Turn on notifications in Settings to get match reminders.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(reminder.isChecked)
        assertNull(alarms.peekNextScheduledAlarm())

        push("Kick-off soon", "Red Lions v Blue Sharks")
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun aFixtureWithoutAStartDateGetsNoReminder() {
        // The fixture as the data holds it: no startDate
        val raw = JsonParser.parseString(File(Device.data, "fixtures.json").readText()).asJsonObject["fixtures"].asJsonArray[0]
        Utils.scheduleNotification(context, Utils.gson.fromJson(raw, FixtureElement::class.java), true)
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
