/*
 * Test harness that drives the app's activities by hand under Robolectric. boot sets the app's
 * static state back to a cold start, restarts the local ContentServer and hooks RxJava's error
 * handler. launch starts SplashActivity, and follow, until and next start each activity the app
 * asked for, recording it in current, reached and controllers. idle and waitFor advance the main
 * looper in steps and rethrow any crash that RxJava caught. The view helpers texts, find, row,
 * listed and tapListed search the shown view tree. Call boot before launch, and shutdown after
 * each test to stop the server.
 */
package com.solvotia.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.FirebaseApp
import io.reactivex.plugins.RxJavaPlugins
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.ContentServer

/**
 * Plays the part of the phone under Robolectric: a fresh app process, the content stand-in on
 * localhost, the launcher start, and each activity that the app starts, started in turn.
 */
object Device {
    /**
     * The sample catalogue served by default, a path relative to the working directory.
     */
    val data = File("stubs/server/data")
    private var server: ContentServer? = null
    /**
     * The activity started last, which the view helpers search by default.
     */
    var current: Activity? = null
    /**
     * Every activity started since boot, in order; tab uses the last MainActivity in it.
     */
    val reached = mutableListOf<Activity>()
    /**
     * Keeps each activity's controller so a test can drive its lifecycle, as with pause then
     * resume.
     */
    val controllers = HashMap<Activity, ActivityController<out Activity>>()
    // What a callback threw into RxJava's last handler: the app's crash on a phone
    @Volatile private var crash: Throwable? = null

    /** A new process: the app's objects as a cold start leaves them, and the server on [dataDir]. */
    fun boot(dataDir: File? = data) {
        // Any server from an earlier boot is stopped first, and a null dataDir boots with no
        // server at all.
        server?.stop()
        server = dataDir?.let { ContentServer(it).start() }
        // Tests call boot more than once in a run, and these statics keep their values between
        // boots, so each is set back to its cold-start value by hand.
        Utils.config = null
        Utils.clientApp = null
        Utils.FAV_TEAMS_FANCODE = 0
        Utils.LAST_FAV_TEAM = null
        Utils.reloadFavTeamFeed = false
        Utils.openDeeplink = false
        Utils.detailsDeeplink = mutableListOf("")
        Utils.autoTeamHighlightsOpen = false
        Utils.selectedChampionship = -1
        Utils.refreshLiveBadgeListener.clear()
        Utils.listPreferites = ArrayList()
        Utils.checkingLive = false
        AuthHelpers.clearAuthData()
        // Firebase has to be set up again by the next launch, as on a cold start.
        FirebaseApp.clearInstancesForTest()
        // Otherwise start requests left over from the last session would be followed as if this
        // one had made them.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        crash = null
        // RxJava hands errors that it cannot deliver to this handler, and idle rethrows whatever
        // is stored.
        RxJavaPlugins.setErrorHandler { crash = it }
        current = null
        reached.clear()
        controllers.clear()
    }

    fun shutdown() {
        server?.stop()
        server = null
    }

    /** A copy of the sample data with [change] applied to config.json's text. */
    fun dataWith(change: (String) -> String): File {
        // createTempFile reserves a unique name, and deleting it and then making a directory of it
        // gives a fresh folder.
        val dir = File.createTempFile("content", "").apply { delete(); mkdirs() }
        data.copyRecursively(dir)
        // Only config.json's text changes, for example one url replaced by another.
        File(dir, "config.json").apply { writeText(change(readText())) }
        return dir
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): SplashActivity {
        // Whatever class the intent named, it now targets SplashActivity, the launcher's entry,
        // while keeping its action and data for deep links.
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        return start(intent) as SplashActivity
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs create, start, post-create, resume and visible; window focus is given
        // afterwards so that code waiting for focus runs too.
        val controller = Robolectric.buildActivity(type, intent).setup()
        controller.windowFocusChanged(true)
        current = controller.get()
        reached.add(controller.get())
        controllers[controller.get()] = controller
        return controller.get()
    }

    /** Starts the next activity that the app asked for, if any. */
    fun follow(): Activity? {
        // nextStartedActivity also removes the request, so each start is followed only once.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        return start(next)
    }

    /** Lets time pass on the main looper (animations, delays) while the app's IO threads run. */
    fun idle(millis: Long = 100) {
        // idleFor advances the looper clock, running posted and delayed tasks that fall due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // The short real sleep gives background threads time to post their results.
        Thread.sleep(10)
        // A crash caught by RxJava fails the test at the next idle, not at the point where it
        // happened.
        crash?.let { throw AssertionError("The app crashed", it) }
    }

    fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
        // The limit is wall-clock time, not looper time; each round that fails the condition idles
        // 100 ms of looper time.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            idle()
        }
    }

    /** Follows the app from screen to screen until an activity of [type] is the current one. */
    fun <T : Activity> until(type: Class<T>, seconds: Int = 20): T {
        // Each round follows at most one pending start, so a chain of screens is walked one
        // activity per round until the wanted type is current.
        waitFor(type.simpleName, seconds) {
            follow()
            type.isInstance(current)
        }
        return type.cast(current)
    }

    /** From the launcher to the main screen: onboarding's [button], then notifications allowed. */
    fun toMain(button: Int = R.id.btnContinue): MainActivity {
        // The whole path from the launcher: onboarding's button chooses guest or sign-in, and the
        // notifications screen is answered by ticking the box and pressing yes.
        launch()
        until(OnboardingActivity::class.java).findViewById<Button>(button).performClick()
        until(NotificationsActivity::class.java).apply {
            findViewById<CheckBox>(R.id.checkAccept).performClick()
            findViewById<Button>(R.id.btnYes).performClick()
        }
        return until(MainActivity::class.java)
    }

    /** The row of [activity]'s list [listId] that shows [label], once the list has bound it. */
    fun row(activity: Activity, listId: Int, label: String): View {
        var row: View? = null
        waitFor(label) {
            // The list may not be laid out yet, so a missing list only makes the round false.
            val list = activity.findViewById<RecyclerView?>(listId) ?: return@waitFor false
            // Only bound children are searched, so a row scrolled out of view is not found.
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { label in texts(it) }
            row != null
        }
        return row!!
    }

    /** The text of every shown TextView (buttons included) under [view]. */
    fun texts(view: View? = current?.window?.decorView): List<String> = when {
        // Hidden views and everything under them are skipped, and blank texts are dropped.
        view == null || !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the main screen's bottom tab [item]; gives the fragment then shown. */
    fun tab(item: Int): Fragment {
        // Takes the last MainActivity reached, even when another activity is current.
        val main = reached.last { it is MainActivity } as MainActivity
        main.findViewById<View>(item).performClick()
        idle()
        // The first visible fragment is taken as the one the tab shows.
        return main.supportFragmentManager.fragments.first { it.isVisible }
    }

    /** The shown TextView under [root] whose text is [text], if any. */
    fun find(text: String, root: View? = current?.window?.decorView): View? = when {
        root == null || !root.isShown -> null
        // Matches the whole text, not a part of it.
        root is TextView -> root.takeIf { it.text.toString() == text }
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(text, root.getChildAt(it)) }
        else -> null
    }

    /** Taps the list row (RecyclerView item) that shows [text], once it shows. */
    fun tapRow(text: String, root: () -> View? = { current?.window?.decorView }) {
        waitFor(text) { find(text, root()) != null }
        var row = find(text, root())!!
        // Climbs from the TextView to the direct child of the RecyclerView, so the click goes to
        // the row view itself.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
    }

    /** Like [until], but for a new activity: the current one may be of [type] too. */
    fun <T : Activity> next(type: Class<T>): T {
        // follow returns only a newly started activity, so a current activity of the same type
        // does not end the wait.
        waitFor(type.simpleName) { type.isInstance(follow()) }
        return type.cast(current)
    }

    /**
     * Scrolls [activity]'s lists a step at a time, as a finger would, until a TextView showing [text] is bound and
     * [pick] gives a view for it; gives that view.
     */
    fun listed(activity: Activity, text: String, pick: (View) -> View? = { it }): View {
        val root = activity.window.decorView
        // Collects every RecyclerView under v, nested ones included.
        fun lists(v: View): List<RecyclerView> =
            if (v is ViewGroup) listOfNotNull(v as? RecyclerView) + (0 until v.childCount).flatMap { lists(v.getChildAt(it)) } else emptyList()
        fun find(v: View): View? = when {
            !v.isShown -> null
            v is TextView -> if (v.text.toString() == text) pick(v) else null
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var hit: View? = null
        // A round either finds the text or scrolls every list by 100 px on each axis; .let { false
        // } keeps a scrolling round false, so the wait goes on.
        waitFor(text) { hit = find(root); hit != null || lists(root).onEach { it.scrollBy(100, 100) }.let { false } }
        return hit!!
    }

    /** Taps the view (a list row, a button) showing [text] in [activity], scrolling its lists to it. */
    fun tapListed(activity: Activity, text: String) =
        listed(activity, text) { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() } }.performClick()
}
