/*
 * Robolectric tests of sign-in, sign-up and sign-out against the MSAL client. Each test starts
 * from Device.boot. msal reads MSAL's account cache preferences, whose keys show which account and
 * policy were cached. PublicClientApplication.nextInteractiveError is set before a sign-in so that
 * the sign-in answers with that B2C error code. The tests then trace which policy each code leads
 * to and where the app goes next.
 */
package com.solvotia.player

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.microsoft.identity.client.PublicClientApplication
import java.net.URL
import java.util.zip.CRC32
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @Before fun boot() = Device.boot()
    @After fun shutdown() = Device.shutdown()

    /**
     * A getter, so each use reads the preferences again after a boot or a clear.
     */
    private val msal get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("com.microsoft.identity.client.account_credential_cache", Context.MODE_PRIVATE)

    // Signs in from the launcher and opens the More tab; returns its sign row's text view
    private fun signedInMore(): TextView {
        // toMain signs in with the given onboarding button and accepts notifications before main
        // shows.
        val main = Device.toMain(R.id.btnLogin)
        main.findViewById<View>(R.id.action_item5).performClick()
        // The wait covers the More fragment being created and its sign row being shown.
        Device.waitFor("More") { main.findViewById<TextView?>(R.id.txtSign)?.isShown == true }
        return main.findViewById(R.id.txtSign)
    }

    @Test
    fun signInGetsTheFanCodeAndMoreOffersSignOut() {
        val sign = signedInMore()
        assertEquals(sign.context.getString(R.string.MORE_SIGNOUT), sign.text.toString())
        // The fan code is expected to be the CRC32 of the bytes of fan1, the name that begins the
        // cache keys checked in the other tests.
        assertEquals(CRC32().apply { update("fan1".toByteArray()) }.value, Utils.FAV_TEAMS_FANCODE)
    }

    @Test
    fun b2cErrorsGoToTheirRedirectPolicies() {
        // Each error code maps to the policy whose account should end up cached, and access_denied
        // maps to null, meaning nothing is cached.
        mapOf("AADB2C90118" to "b2c_1a_pwresetcustomotppff_str", "AADB2CForgotEmail" to "b2c_1a_signup_signinprofileeditcustomotpfancodev3js",
            "AADB2CAccountRecovery" to "b2c_1a_farecoverycustomotppff_struiver", "AADB2CSignUp" to "b2c_1a_fasignupcustomotppff_struiver",
            "access_denied" to null).forEach { (code, policy) ->
            Device.boot()
            // Every round is a fresh process with an empty account cache, so the keys asserted
            // below come from this round alone.
            msal.edit().clear().commit()
            Device.launch()
            PublicClientApplication.nextInteractiveError = code
            Device.until(OnboardingActivity::class.java).findViewById<Button>(R.id.btnLogin).performClick()
            // With no redirect there is nothing to wait for, so a fixed 500 ms passes; otherwise
            // the wait ends once a fan code is set.
            if (policy == null) Device.idle(500) else Device.waitFor(code) { Utils.FAV_TEAMS_FANCODE != 0L }
            // For a code with a policy, the only cached key is fan1 joined to that policy by a
            // dash; for access_denied the cache is empty.
            assertEquals(code, setOfNotNull(policy?.let { "fan1-$it" }), msal.all.keys)
            // After a password reset the user signs in again; the other redirects sign in and go on
            if (policy == null || code == "AADB2C90118") assertFalse(AuthHelpers.userLoggedIn() || Device.follow() != null)
            else Device.until(NotificationsActivity::class.java)
        }
    }

    @Test
    fun signUpUpgradesTheMembershipAndSignsIn() {
        Device.toMain(R.id.btnSignup)
        assertTrue(AuthHelpers.userLoggedIn())
        // The server now lets this user watch a members-only video
        val ks = URL("http://localhost/ks?entryId=0_v05").openConnection()
            .apply { setRequestProperty("jwt", Utils.authResult!!.account.idToken) }.getInputStream().reader().readText()
        assertTrue(ks, ks.contains("\"Status\":-1"))
    }

    @Test
    fun signOutFromMoreForgetsTheAccount() {
        val sign = signedInMore()
        (sign.parent as View).performClick()
        Device.until(OnboardingActivity::class.java)
        // Signing out must empty MSAL's account cache, not just the app's own state.
        assertTrue(msal.all.isEmpty())
        assertFalse(AuthHelpers.userLoggedIn())
        // A cold start after signing out must stop at onboarding again rather than go on to main.
        Device.boot()
        Device.launch()
        Device.until(OnboardingActivity::class.java)
    }

    @Test
    fun aPasswordResetAnswersTheSignInAsFailed() {
        Device.launch()
        val onboarding = Device.until(OnboardingActivity::class.java)
        PublicClientApplication.nextInteractiveError = "AADB2C90118"
        var answer: Boolean? = null
        // AuthHelpers.login is called directly rather than through the button, so its callback's
        // answer can be read.
        AuthHelpers.login(onboarding, false) { answer = it }
        Device.waitFor("the sign-in's answer") { answer != null }
        // A password-reset error must answer false, not true and not leave the answer unset.
        assertEquals(false, answer)
    }
}
