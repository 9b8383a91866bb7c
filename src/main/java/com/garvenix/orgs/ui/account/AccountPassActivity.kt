/*
 * Password page of the account screen (AccountActivity's password row). The user types the current
 * password and the new one twice; the new one is checked here for length and for matching, then
 * RemoteRepository.changePassword sends both. The server's refusal is shown in the message line, and
 * a change that went through closes the page with a toast.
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
import app.jobs.BaseActivity
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.RemoteRepository
import kotlinx.coroutines.launch

class AccountPassActivity : BaseActivity() {

    lateinit var currentInput: EditText
    lateinit var newInput: EditText
    lateinit var confirmInput: EditText
    lateinit var messageText: TextView
    lateinit var submitButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_pass)
        currentInput = ActivityCompat.requireViewById<EditText>(this, R.id.accountCurrentPassword)
        newInput = ActivityCompat.requireViewById<EditText>(this, R.id.accountNewPassword)
        confirmInput = ActivityCompat.requireViewById<EditText>(this, R.id.accountConfirmPassword)
        messageText = ActivityCompat.requireViewById<TextView>(this, R.id.accountMessageText)
        submitButton = ActivityCompat.requireViewById<Button>(this, R.id.accountSubmitButton)
        ActivityCompat.requireViewById<View>(this, R.id.accountBackButton).setOnClickListener { finish() }
        submitButton.setOnClickListener { submit() }
    }

    fun submit() {
        val current = currentInput.text.toString()
        val next = newInput.text.toString()
        when {
            next.length < MIN_LENGTH -> showMessage(getString(R.string.password_min_length))
            next != confirmInput.text.toString() -> showMessage(getString(R.string.account_passwords_differ))
            else -> {
                // The button stays off while the request runs, so one tap sends one change.
                submitButton.isEnabled = false
                lifecycleScope.launch {
                    val result = RemoteRepository.changePassword(current, next)
                    submitButton.isEnabled = true
                    if (result.ok) {
                        Toast.makeText(this@AccountPassActivity, R.string.account_password_changed, Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        showMessage(errorText(result.error))
                    }
                }
            }
        }
    }

    private fun errorText(error: String): String = when (error) {
        "current_password_invalid", "password_invalid" -> getString(R.string.auth_password_invalid)
        "no_connection" -> getString(R.string.no_connection_retry)
        "not_signed_in" -> getString(R.string.not_signed_in)
        "generic" -> getString(R.string.error)
        else -> error
    }

    private fun showMessage(text: String) {
        messageText.text = text
        messageText.visibility = View.VISIBLE
    }

    companion object {
        /** The shortest password the account API takes. */
        const val MIN_LENGTH = 6
    }
}
