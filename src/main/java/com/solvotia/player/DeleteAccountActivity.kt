/*
 * Builds the delete-account screen and runs the deletion flow. onCreate wires the back button, the
 * note with its link, and a delete button that asks for confirmation before deleteAccount runs.
 * deleteAccount sends the id token to ApiService and shows the answer on the UI thread. Only a
 * successful answer leads on to logout, which asks AuthHelpers to sign out and, on success,
 * restarts the app at onboarding in a fresh task. Every way back goes through goBack, so the exit
 * animation plays.
 */
package com.solvotia.player

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.core.text.HtmlCompat

import com.solvotia.player.utils.updateTextView

/**
 * My Profile -> Delete account. After a confirmation the account is deleted on the server with
 * the signed-in user's id token; on success the user is signed out and sent to onboarding.
 */
class DeleteAccountActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.checkRotation(this)
        Utils.setUpSpace(window)
        setContentView(R.layout.activity_delete_account)
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)

        findViewById<TextView>(R.id.txtTitle).text = getString(R.string.MORE_DELETE_ACCOUNT)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            goBack()
        }

        // The note links to the page where users can ask for their data (my_data_url).
        val txtNote = findViewById<TextView>(R.id.txtNote)
        // The url is read from the config held in Utils, and the string resource decides where it
        // lands in the HTML.
        val note = getString(R.string.delete_account_note, Utils.config?.appSettings?.myDataUrl)
        txtNote.updateTextView(HtmlCompat.fromHtml(note, HtmlCompat.FROM_HTML_MODE_LEGACY), this)
        // Without LinkMovementMethod the links in the parsed HTML would show, but taps on them
        // would do nothing.
        txtNote.movementMethod = LinkMovementMethod.getInstance()

        findViewById<Button>(R.id.btnDelete).setOnClickListener {
            // Nothing is deleted until the positive button is pressed, and Cancel only dismisses
            // the dialog.
            AlertDialog.Builder(this)
                .setTitle(R.string.MORE_DELETE_ACCOUNT)
                .setMessage(R.string.delete_account_confirm)
                .setPositiveButton(R.string.delete_account_button) { _, _ -> deleteAccount() }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    private fun deleteAccount() {
        // Guests have no id token, so there is nothing to delete.
        val idToken = Utils.authResult?.account?.idToken ?: return
        ApiService.deleteAccount(this, idToken) { success: Boolean, message: String? ->
            // The answer arrives off the main thread.
            runOnUiThread {
                // A null message falls back to the generic error text, on success and failure
                // alike.
                val msg = message ?: getString(R.string.default_error)
                if (success) {
                    // Only on success is logout given to the alert as its follow-up, so a failure
                    // leaves the user signed in on this screen.
                    Utils.showAlert(this, getString(R.string.MORE_DELETE_ACCOUNT), msg) { logout() }
                } else {
                    Utils.showAlert(this, getString(R.string.MORE_DELETE_ACCOUNT), msg)
                }
            }
        }
    }

    /**
     * As MainActivity.logout, but the task below (Main, My profile) is cleared too.
     */
    private fun logout() {
        AuthHelpers.logout(object : AuthHelpers.LogoutCallback {
            override fun LogoutFinished(success: Boolean) {
                if (success) {
                    val intent = Intent(this@DeleteAccountActivity, OnboardingActivity::class.java)
                    // NEW_TASK with CLEAR_TASK drops every activity below, so Back from onboarding
                    // cannot return to the deleted account's screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                    finish()
                } else Toast.makeText(this@DeleteAccountActivity, R.string.logout_failed, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onBackPressed() {
        // super already finishes the activity; goBack then sets the exit transition.
        super.onBackPressed()
        goBack()
    }

    fun goBack() {
        finish()
        overridePendingTransition(R.anim.exit_in, R.anim.exit_out)
    }
}
