/*
 * Sign-in page of the account screen (AccountActivity's sign-in button). The login (email or
 * username) and password go through the app's own login request, authRequestCoroutine, which sends
 * them to the account API and stores the session it answers with; the page then tells the session
 * listeners and closes. Google sign-in is not offered here: androidx.credentials answers with no
 * credential on this host.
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
import app.auth.authRequestCoroutine
import app.jobs.BaseActivity
import com.garvenix.orgs.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class AccountLoginActivity : BaseActivity() {

    lateinit var loginInput: EditText
    lateinit var passwordInput: EditText
    lateinit var messageText: TextView
    lateinit var submitButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_login)
        loginInput = ActivityCompat.requireViewById<EditText>(this, R.id.accountLoginInput)
        passwordInput = ActivityCompat.requireViewById<EditText>(this, R.id.accountCurrentPassword)
        messageText = ActivityCompat.requireViewById<TextView>(this, R.id.accountMessageText)
        submitButton = ActivityCompat.requireViewById<Button>(this, R.id.accountSubmitButton)
        ActivityCompat.requireViewById<View>(this, R.id.accountBackButton).setOnClickListener { finish() }
        submitButton.setOnClickListener { submit() }
    }

    fun submit() {
        val login = loginInput.text.toString().trim()
        val password = passwordInput.text.toString()
        if (login.isEmpty() || password.isEmpty()) {
            showMessage(getString(R.string.auth_password_invalid))
            return
        }
        submitButton.isEnabled = false
        lifecycleScope.launch {
            // Not email mode and no recovery id: a plain login.
            val result = authRequestCoroutine(Ref.BooleanRef(), "", login, password, "", "")
            submitButton.isEnabled = true
            if (result.ok) {
                AuthSession.notifyListeners()
                Toast.makeText(this@AccountLoginActivity, R.string.account_signed_in, Toast.LENGTH_SHORT).show()
                finish()
            } else {
                showMessage(
                    when (result.error) {
                        "no_connection" -> getString(R.string.no_connection_retry)
                        "" , "generic" -> getString(R.string.error)
                        else -> getString(R.string.auth_password_invalid)
                    }
                )
            }
        }
    }

    private fun showMessage(text: String) {
        messageText.text = text
        messageText.visibility = View.VISIBLE
    }
}
