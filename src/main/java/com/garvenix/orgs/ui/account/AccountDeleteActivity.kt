/*
 * Delete page of the account screen (AccountActivity's delete row). The password confirms the
 * request; RemoteRepository.deleteAccount removes the account on the server, and then the stored
 * session is wiped through AuthSession.signOut, as a sign-out does, before the page closes. A
 * refusal leaves the session as it was and shows the reason.
 */
package com.garvenix.orgs.ui.account

import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.auth.AuthSession
import app.jobs.BaseActivity
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.launch

class AccountDeleteActivity : BaseActivity() {

    /**
     * These three views are bound in onCreate; touching them before setContentView has run throws,
     * since they are lateinit.
     */
    lateinit var passwordInput: EditText
    lateinit var messageText: TextView
    lateinit var submitButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_delete)
        passwordInput = ActivityCompat.requireViewById<EditText>(this, R.id.accountCurrentPassword)
        messageText = ActivityCompat.requireViewById<TextView>(this, R.id.accountMessageText)
        submitButton = ActivityCompat.requireViewById<Button>(this, R.id.accountSubmitButton)
        ActivityCompat.requireViewById<View>(this, R.id.accountBackButton).setOnClickListener { finish() }
        submitButton.setOnClickListener { submit() }
    }

    /**
     * An empty password is refused on the device with the invalid-password text and sends no
     * request. Otherwise the button stays disabled until the request returns, so a second tap
     * cannot start a second delete, and it is enabled again whether the request succeeded or
     * failed.
     */
    fun submit() {
        val password = passwordInput.text.toString()
        if (password.isEmpty()) {
            showMessage(getString(R.string.auth_password_invalid))
            return
        }
        submitButton.isEnabled = false
        // lifecycleScope is cancelled when this activity is destroyed, so the handling below
        // belongs to this page's lifetime.
        lifecycleScope.launch {
            val result = RemoteRepository.deleteAccount(password)
            submitButton.isEnabled = true
            if (result.ok) {
                AuthSession.signOut(this@AccountDeleteActivity)
                Toast.makeText(this@AccountDeleteActivity, R.string.account_deleted, Toast.LENGTH_SHORT).show()
                finish()
            } else {
                // Server error codes map to messages; "password_invalid" reuses the same text as
                // the empty check above, and any code not listed shows delete_failed.
                showMessage(
                    when (result.error) {
                        "password_invalid" -> getString(R.string.auth_password_invalid)
                        "no_connection" -> getString(R.string.no_connection_retry)
                        "not_signed_in" -> getString(R.string.not_signed_in)
                        else -> getString(R.string.delete_failed)
                    }
                )
            }
        }
    }

    /**
     * The message is only ever made visible here, never hidden again, so an earlier message stays
     * on screen until the next one replaces it.
     */
    private fun showMessage(text: String) {
        messageText.text = text
        messageText.visibility = View.VISIBLE
    }
}
