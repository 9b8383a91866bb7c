/*
 * Builds the sign-in/registration sheet and the email-verification sheet in code, and runs the
 * caller's Action once a request succeeds. Each sheet owns a main-thread coroutine scope. Requests
 * switch to IO and return to the main thread, and the scope is cancelled from the dismiss callback
 * handed to its BottomSheetManager. The verify sheet drops late results by comparing
 * SessionStore.sessionGeneration with the value captured at show time. The auth sheet compares the
 * stored user id instead. Server error codes become text through mapErrorToMessage, and failures
 * that are not ordinary user mistakes get a support report attached under the message.
 */
package app.auth

import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import app.artwork.ViewUtils
import app.base.ActivityBase
import app.base.Action
import app.capture.FailureInfo
import app.capture.SupportReport
import app.data.BottomSheetManager
import app.databinding.AuthContentBinding
import app.library.AuthStatus
import app.library.LocalizedStrings
import app.library.SessionManager
import app.library.SessionState
import app.library.SessionStore
import app.sheet.ActionSheetDialog
import androidx.core.content.ContextCompat
import app.ui2.getErrorMessage
import app.ui2.isNetworkAvailable
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.Repo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

internal object AuthDialogs {
    /**
     * Each sheet kind has its own manager, so an open verify sheet blocks only another verify
     * sheet and an open auth sheet blocks only another auth sheet.
     */
    val verifyDialogHelper = BottomSheetManager(10, false)
    val authDialogHelper = BottomSheetManager(10, false)

    /**
     * Returns true only when it opened the account sheet. That needs a stored user id, a session
     * in SIGN_IN_REQUIRED and a live ActivityBase reachable from the context. A null context makes
     * findActivity return null, so the result is false. After a successful re-sign-in the action
     * recreates the activity.
     */
    fun requireSignIn(context: Context?): Boolean {
        val userId = SessionStore.sp.getString("user_id", "").orEmpty()
        if (userId.isEmpty() || SessionManager.currentState().kind != AuthStatus.SIGN_IN_REQUIRED) return false
        val activity = findActivity(context) ?: return false
        if (activity.isDestroyed || activity.isFinishing) return false
        showAccountDialog(activity, Action { activity.recreate() })
        return true
    }

    /**
     * An empty initial user id opens the sheet for a fresh login, where the register tab can be
     * used.
     */
    fun showLoginDialog(activity: ActivityBase, action: Action?) {
        showAuthSheet(activity, action, "")
    }

    /**
     * Opens the sheet locked to the stored user for re-sign-in. A blank stored id shows nothing.
     */
    fun showAccountDialog(activity: ActivityBase, action: Action?) {
        val userId = SessionStore.sp.getString("user_id", "").orEmpty()
        if (!userId.isBlank()) showAuthSheet(activity, action, userId)
    }

    fun showVerifyEmailDialog(activity: ActivityBase, action: Action?) {
        val userId = SessionStore.sp.getString("user_id", "").orEmpty()
        if (userId.isEmpty() || activity.isDestroyed || activity.isFinishing || verifyDialogHelper.isShowing(activity)) return
        // Captured once. If the session changes afterwards, isRequestCurrent turns false, and
        // replies to requests started here are dropped without touching the views.
        val generation = SessionStore.sessionGeneration
        val sheet = ActionSheetDialog(activity)
        // SupervisorJob keeps one failing child from cancelling the countdown loop or the other
        // requests. Main.immediate runs continuations at once when already on the main thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val root = LinearLayout(activity)
        root.id = R.id.auth_code_card
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(ViewUtils.dpToPx(activity, 20f), ViewUtils.dpToPx(activity, 16f), ViewUtils.dpToPx(activity, 20f), ViewUtils.dpToPx(activity, 20f))
        root.setBackgroundResource(R.drawable.cdg_dialog_sheet_solid)

        addTextView(activity, root, activity.getString(R.string.verify_email_dialog_title), 19f, R.color.cdg_text)
        addTextView(activity, root, activity.getString(R.string.verify_email_dialog_message), 14f, R.color.cdg_subtext)
        // The address is forced left-to-right and centred so it keeps its character order in
        // right-to-left locales.
        addTextView(activity, root, SessionStore.sp.getString("user_email", "").orEmpty(), 14f, R.color.cdg_steel).apply {
            textDirection = View.TEXT_DIRECTION_LTR
            gravity = Gravity.CENTER
        }
        val status = addTextView(activity, root, activity.getString(R.string.auth_code_hint), 13f, R.color.cdg_subtext).apply {
            id = R.id.auth_status
            // A polite live region lets screen readers announce each new status text without
            // interrupting.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }

        val code = EditText(activity).apply {
            id = R.id.auth_code
            hint = activity.getString(R.string.auth_code)
            inputType = InputType.TYPE_CLASS_NUMBER
            // The length filter matches the exact six-character check made before verifying.
            filters = arrayOf(InputFilter.LengthFilter(6))
            gravity = Gravity.CENTER
            textDirection = View.TEXT_DIRECTION_LTR
            textSize = 22f
            letterSpacing = 0.2f
            setSingleLine(true)
            setTextColor(ContextCompat.getColor(activity, R.color.cdg_text))
            setHintTextColor(ContextCompat.getColor(activity, R.color.cdg_subtext))
            setBackgroundResource(R.drawable.cdg_input_box_solid)
            minHeight = ViewUtils.dpToPx(activity, 56f)
            setPadding(ViewUtils.dpToPx(activity, 12f), ViewUtils.dpToPx(activity, 8f), ViewUtils.dpToPx(activity, 12f), ViewUtils.dpToPx(activity, 8f))
        }
        root.addView(code, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ViewUtils.dpToPx(activity, 8f) })
        val progress = ProgressBar(activity).apply {
            id = R.id.auth_progress
            visibility = View.GONE
        }
        root.addView(progress, LinearLayout.LayoutParams(ViewUtils.dpToPx(activity, 28f), ViewUtils.dpToPx(activity, 28f)).apply { gravity = Gravity.CENTER; topMargin = ViewUtils.dpToPx(activity, 10f) })

        val verifyButton = createAuthButton(activity, root, R.string.verify_code_button, primary = true)
        val resendButton = createAuthButton(activity, root, R.string.resend_code_button, primary = false)
        val closeButton = createAuthButton(activity, root, R.string.close_button, primary = false)
        verifyButton.id = R.id.auth_submit
        resendButton.id = R.id.auth_resend
        closeButton.id = R.id.auth_close

        // This state is shared by both click handlers and the countdown loop. All of them run on
        // the main scope, so no locking is needed.
        var inFlight = false
        // Last code the server rejected; cleared when a new code is sent.
        var rejectedCode = ""
        // resendAt is compared with elapsedRealtime, which is monotonic and never negative. A
        // value of 0 therefore allows an immediate resend, and wall-clock changes cannot shorten
        // the cooldown.
        var resendAt = 0L
        // Derives every control's enabled state from inFlight and resendAt. It runs after each
        // state change and once a second from the loop, which is how the resend button re-enables
        // when the cooldown ends.
        fun updateButtons() {
            verifyButton.isEnabled = !inFlight
            resendButton.isEnabled = !inFlight && SystemClock.elapsedRealtime() >= resendAt
            progress.visibility = if (inFlight) View.VISIBLE else View.GONE
            code.isEnabled = !inFlight
        }

        resendButton.setOnClickListener {
            // Checks again here because a tap can arrive before the next updateButtons disables
            // the button.
            if (inFlight || SystemClock.elapsedRealtime() < resendAt) return@setOnClickListener
            inFlight = true
            status.setText("")
            updateButtons()
            scope.launch {
                val result = withContext(Dispatchers.IO) { SessionManager.resendVerificationEmail() }
                if (!isRequestCurrent(generation, activity)) return@launch
                inFlight = false
                if (result.httpStatus == 200) {
                    rejectedCode = ""
                    code.text.clear()
                    // Starts a 60-second cooldown. For example, success at elapsed 100000 ms gives
                    // resendAt 160000, so at 130500 the loop shows 30 seconds left.
                    resendAt = SystemClock.elapsedRealtime() + 60_000L
                    status.setText(R.string.auth_code_hint)
                } else status.setText(mapErrorToMessage(activity, result.error))
                updateButtons()
            }
        }

        verifyButton.setOnClickListener {
            if (inFlight) return@setOnClickListener
            val verifyCode = code.text.toString().trim()
            // Rejects locally without a request when the code is not exactly six characters or
            // equals the last code the server refused. For example, "12345" shows the invalid-code
            // message at once.
            if (verifyCode.length != 6 || verifyCode == rejectedCode) {
                status.setText(R.string.invalid_verification_code)
                return@setOnClickListener
            }
            inFlight = true
            status.setText("")
            updateButtons()
            scope.launch {
                val result = withContext(Dispatchers.IO) { SessionManager.verifyEmail(verifyCode) }
                if (!isRequestCurrent(generation, activity)) return@launch
                inFlight = false
                // The buttons are restored before the branch, so on failure the form is usable
                // again straight away.
                updateButtons()
                if (result.httpStatus == 200) {
                    sheet.dismiss()
                    action?.performAction()
                } else {
                    // Only a 4xx reply marks the code as refused. After a 5xx or another failure,
                    // the same code can be sent again.
                    if (result.httpStatus in 400..499) rejectedCode = verifyCode
                    status.setText(mapErrorToMessage(activity, result.error))
                }
            }
        }

        closeButton.setOnClickListener { sheet.dismiss() }
        // The column sits in a ScrollView so it can scroll when it does not fit the sheet's
        // height.
        val content = ScrollView(activity).apply {
            isFillViewport = false
            addView(root)
        }
        sheet.setContentView(content)
        // The sheet is forced to expanded so the whole column shows instead of the collapsed peek
        // height.
        sheet.setOnShowListener {
            (sheet.behavior as? BottomSheetBehavior<*>)?.state = BottomSheetBehavior.STATE_EXPANDED
        }
        // The dismiss callback drops focus and cancels the scope. This ends the countdown loop and
        // any request still waiting, so their view updates never run after the sheet closes.
        verifyDialogHelper.show({
            code.clearFocus()
            scope.cancel()
        }, sheet, activity)
        // When register returns false, the countdown loop is never started.
        if (!verifyDialogHelper.register(sheet)) return
        scope.launch {
            // The loop ticks once a second. It stops when the session generation changes, the
            // activity starts finishing or the sheet is no longer showing.
            while (isRequestCurrent(generation, activity) && sheet.isShowing) {
                val remaining = resendAt - SystemClock.elapsedRealtime()
                if (remaining > 0) {
                    // Rounds up to whole seconds. With 59001 ms left, (59001 + 999) / 1000 = 60,
                    // and with 1 ms left it shows 1, so the label never reads 0 while the button
                    // is still disabled.
                    resendButton.text = activity.getString(R.string.resend_code_countdown, ((remaining + 999) / 1000).toInt())
                } else {
                    resendButton.setText(R.string.resend_code_button)
                }
                updateButtons()
                delay(1000)
            }
        }
    }

    /**
     * Adds a full-width button with a 10dp top margin and returns it so the caller can set its id
     * and listener. The order of calls sets the vertical order. Primary buttons use the action
     * drawable and night text, and the others use the input-box look.
     */
    private fun createAuthButton(activity: ActivityBase, parent: LinearLayout, @StringRes label: Int, primary: Boolean): AppCompatButton {
        val button = AppCompatButton(activity, null).apply {
            setText(label)
            textSize = 14f
            isAllCaps = false
            minHeight = ViewUtils.dpToPx(activity, 48f)
            setTextColor(ContextCompat.getColor(activity, if (primary) R.color.cdg_night else R.color.cdg_text))
            setBackgroundResource(if (primary) R.drawable.cdg_action_button_solid else R.drawable.cdg_input_box_solid)
        }
        parent.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ViewUtils.dpToPx(activity, 10f) })
        return button
    }

    /**
     * Appends a full-width TextView with 7dp vertical padding and returns it so callers can adjust
     * it further.
     */
    private fun addTextView(activity: ActivityBase, parent: LinearLayout, value: String, size: Float, color: Int): TextView {
        return TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(ContextCompat.getColor(activity, color))
            setPadding(0, ViewUtils.dpToPx(activity, 7f), 0, ViewUtils.dpToPx(activity, 7f))
        }.also { parent.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
    }

    /**
     * True only while the session generation captured when the sheet opened is still current and
     * the activity is neither destroyed nor finishing.
     */
    internal fun isRequestCurrent(generation: Long, activity: android.app.Activity): Boolean = generation == SessionStore.sessionGeneration && !activity.isDestroyed && !activity.isFinishing

    /**
     * An empty initialUserId gives a login/register form. A non-empty one gives a sign-in-only
     * form for that user, with the register tab hidden. The session state is captured now so that
     * dismissing without success can report the original error.
     */
    private fun showAuthSheet(activity: ActivityBase, action: Action?, initialUserId: String) {
        if (authDialogHelper.isShowing(activity)) return
        val sheet = ActionSheetDialog(activity)
        val binding = AuthContentBinding.inflate(activity.layoutInflater)
        sheet.setContentView(binding.root)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        var registerMode = false
        var inFlight = false
        // Set only on a 200 reply. The dismiss callback reads it to decide whether to report a
        // session error.
        var succeeded = false
        val sessionState = SessionManager.currentState()
        // Null means the username is unchecked or still being checked. Submission is blocked only
        // when a finished check says the name is unavailable.
        var validatedUsername: Repo.UsernameState? = null
        // Holds the most recently typed username, so a check that finishes after the input changed
        // is discarded.
        var requestedUsername = ""
        var usernameCheckJob: Job? = null

        // Debounces the availability check. Each call cancels the previous job, waits 450 ms, then
        // queries. Typing "abc" and then "abcd" quickly cancels the check for "abc".
        fun validateUsername() {
            usernameCheckJob?.cancel(null)
            // A leading @ is stripped, so "@neo_1" is checked as "neo_1".
            val username = binding.loginUsernameInput.text.toString().trim().removePrefix("@")
            validatedUsername = null
            requestedUsername = username
            if (!registerMode || username.isEmpty()) {
                ViewUtils.setVisible(binding.loginLegalMessage, false)
                return
            }
            // Allows 3 to 30 ASCII letters, digits or underscores. "ab" fails on length and "a-b"
            // fails on the hyphen.
            if (!username.matches(Regex("^[A-Za-z0-9_]{3,30}$"))) {
                showFieldError(activity, binding, activity.getString(R.string.username_format_invalid), false)
                return
            }
            showFieldError(activity, binding, activity.getString(R.string.checking_username), null)
            usernameCheckJob = scope.launch {
                delay(450)
                val state = withContext(Dispatchers.IO) { Repo.isUsernameAvailable(username) }
                val previous = requestedUsername
                // Cancellation alone cannot stop a result that is already back. This comparison
                // discards it if the user typed again meanwhile.
                if (previous != username) return@launch
                validatedUsername = state
                showFieldError(activity, binding, if (state.available) activity.getString(R.string.username_available) else activity.getString(R.string.username_unavailable), state.available)
            }
        }

        // Register mode is possible only when there is no initial user. Switching modes re-runs
        // username validation and clears the server message. For re-sign-in, the title and button
        // text are then overridden and the register tab is hidden.
        fun updateFormMode(requestRegister: Boolean) {
            registerMode = requestRegister && initialUserId.isEmpty()
            binding.sheetTitle.setText(if (registerMode) R.string.sign_up_or_login_title else R.string.sign_in_or_sign_up_title)
            binding.loginSubmitLabel.setText(if (registerMode) R.string.auth_submit else R.string.sign_in_button)
            binding.loginTab.setBackgroundResource(if (!registerMode) R.drawable.cdg_tab_selected else 0)
            binding.loginTab.setTextColor(ContextCompat.getColor(activity, if (!registerMode) R.color.cdg_text else R.color.cdg_subtext))
            binding.registerTab.setBackgroundResource(if (registerMode) R.drawable.cdg_tab_selected else 0)
            binding.registerTab.setTextColor(ContextCompat.getColor(activity, if (registerMode) R.color.cdg_text else R.color.cdg_subtext))
            ViewUtils.setVisible(binding.loginNameLabel, registerMode)
            ViewUtils.setVisible(binding.loginNameInput, registerMode)
            ViewUtils.setVisible(binding.loginUsernameLabel, registerMode)
            ViewUtils.setVisible(binding.loginUsernameInput, registerMode)
            validateUsername()
            showServerError(activity, binding, registerMode, null, null)
            if (initialUserId.isEmpty()) return
            binding.sheetTitle.setText(R.string.sign_in_dialog_title)
            binding.loginSubmitLabel.setText(R.string.sign_in_only_button)
            ViewUtils.setVisible(binding.registerTab, false)
        }

        // Local checks run in order, and only the first failure is shown. For example, registering
        // with the name "A" shows the full-name error even if the email is also bad. The request
        // starts only when every check passes.
        fun submitAuthForm(requestedRegister: Boolean) {
            if (inFlight) return
            // If the stored user changed since the sheet opened, the sheet closes instead of
            // submitting on behalf of a different account.
            if (!isCurrentUser(initialUserId)) {
                sheet.dismiss()
                return
            }
            val name = binding.loginNameInput.text.toString().trim()
            val username = binding.loginUsernameInput.text.toString().trim().removePrefix("@")
            val email = binding.loginEmailInput.text.toString().trim()
            val password = binding.loginPasswordInput.text.toString()
            when {
                requestedRegister && (name.length < 2 || name.length > 80) -> { showServerError(activity, binding, requestedRegister, activity.getString(R.string.full_name_invalid), null); return }
                requestedRegister && !username.matches(Regex("^[A-Za-z0-9_]{3,30}$")) -> { showServerError(activity, binding, requestedRegister, activity.getString(R.string.username_invalid), null); return }
                // A null result, meaning unchecked or still checking, lets submission go ahead,
                // and the server has the final say.
                requestedRegister && validatedUsername?.available == false -> { showServerError(activity, binding, requestedRegister, activity.getString(R.string.username_unavailable), null); return }
                !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> { showServerError(activity, binding, requestedRegister, activity.getString(R.string.invalid_email), null); return }
                // The password is not trimmed, so spaces count toward the six-character minimum.
                password.length < 6 -> { showServerError(activity, binding, requestedRegister, activity.getString(R.string.password_min_length), null); return }
            }
            inFlight = true
            ViewUtils.setVisibleAnimated(binding.loginProgress, true)
            // The form is dimmed while the request runs. inFlight blocks repeat submissions and
            // tab switches.
            binding.authForm.alpha = 0.7f
            showServerError(activity, binding, requestedRegister, null, null)
            scope.launch {
                val result = withContext(Dispatchers.IO) {
                    if (requestedRegister) SessionManager.register(name, username, email, password) else SessionManager.login(email, password)
                }
                inFlight = false
                ViewUtils.setVisibleAnimated(binding.loginProgress, false)
                binding.authForm.alpha = 1f
                // The user id is checked again after the reply, because the stored user may have
                // changed while the request was running.
                if (!isCurrentUser(initialUserId)) {
                    sheet.dismiss()
                    return@launch
                }
                if (result.httpStatus == 200) {
                    succeeded = true
                    sheet.dismiss()
                    action?.performAction()
                } else {
                    val message = mapErrorToMessage(activity, result.error)
                    showServerError(activity, binding, requestedRegister, message, result)
                }
            }
        }

        // Google sign-in skips the field checks. It shares inFlight and the progress bar with form
        // submission, so only one request runs at a time.
        binding.authGoogleButton.setOnClickListener {
            if (inFlight) return@setOnClickListener
            if (!isCurrentUser(initialUserId)) {
                sheet.dismiss()
                return@setOnClickListener
            }
            inFlight = true
            ViewUtils.setVisibleAnimated(binding.loginProgress, true)
            showServerError(activity, binding, registerMode, null, null)
            scope.launch {
                val result = SessionManager.signInWithGoogle(activity)
                inFlight = false
                ViewUtils.setVisibleAnimated(binding.loginProgress, false)
                if (!isCurrentUser(initialUserId)) {
                    sheet.dismiss()
                    return@launch
                }
                if (result.httpStatus == 200) {
                    succeeded = true
                    sheet.dismiss()
                    action?.performAction()
                } else {
                    showServerError(activity, binding, registerMode, mapErrorToMessage(activity, result.error), result)
                }
            }
        }
        binding.authCloseButton.setOnClickListener { sheet.dismiss() }
        // Tab switches are ignored while a request is running, so the mode cannot change under a
        // pending reply.
        binding.loginTab.setOnClickListener { if (!inFlight) updateFormMode(false) }
        binding.registerTab.setOnClickListener { if (!inFlight) updateFormMode(true) }
        binding.loginSubmitButton.setOnClickListener { submitAuthForm(registerMode) }
        // Every edit to the username re-runs the debounced availability check.
        binding.loginUsernameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { validateUsername() }
            override fun afterTextChanged(s: Editable?) {}
        })
        // Editing the name, email or password clears the server message, except while a request is
        // running, so the reply's message is not wiped.
        listOf(binding.loginNameInput, binding.loginEmailInput, binding.loginPasswordInput).forEach {
            it.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { if (!inFlight) showServerError(activity, binding, registerMode, null, null) }
                override fun afterTextChanged(s: Editable?) {}
            })
        }
        // Any editor action on the password field submits in the current mode and consumes the
        // event.
        binding.loginPasswordInput.setOnEditorActionListener { _, _, _ -> submitAuthForm(registerMode); true }
        // The sheet always opens on the login tab. For re-sign-in, the stored email is filled in.
        updateFormMode(false)
        if (initialUserId.isNotEmpty()) {
            binding.loginEmailInput.setText(SessionStore.sp.getString("user_email", "").orEmpty())
        }
        sheet.setOnShowListener {
            (sheet.behavior as? BottomSheetBehavior<*>)?.state = BottomSheetBehavior.STATE_EXPANDED
        }
        // Closing the sheet cancels its scope. If no sign-in succeeded, the session error is
        // reported, which for re-sign-in keeps the session in SIGN_IN_REQUIRED.
        authDialogHelper.show({
            scope.cancel()
            if (!succeeded) reportSessionError(initialUserId, sessionState)
        }, sheet, activity)
        authDialogHelper.register(sheet)
    }

    /**
     * Reuses the legal-message line for username feedback. Green means success, the error colour
     * means failure and neutral means still checking. The scroll is posted so it runs after layout
     * has set the view's top.
     */
    internal fun showFieldError(activity: ActivityBase, binding: AuthContentBinding, message: String, success: Boolean?) {
        binding.loginLegalMessage.text = message
        binding.loginLegalMessage.setTextColor(ContextCompat.getColor(activity, when (success) { true -> R.color.cdg_green; false -> R.color.cdg_error; null -> R.color.cdg_subtext }))
        ViewUtils.setVisible(binding.loginLegalMessage, true)
        binding.loginLegalMessage.post { binding.root.smoothScrollTo(0, binding.loginLegalMessage.top) }
    }

    /**
     * A null or blank message hides the server-message view. When there is both a message and a
     * result, the code decides whether the failure was a user-side mistake or needs a support
     * report.
     */
    internal fun showServerError(activity: ActivityBase, binding: AuthContentBinding, registerMode: Boolean, message: String?, result: Repo.AuthResult?) {
        val serverMessage = binding.loginSuccessMessage
        serverMessage.text = message.orEmpty()
        ViewUtils.setVisible(serverMessage, !message.isNullOrBlank())
        val container = serverMessage.parent as? ViewGroup ?: return
        if (!message.isNullOrBlank() && result != null) {
            val networkAvailable = isNetworkAvailable(activity)
            // Normalises the code before matching, so " Email Is Invalid " becomes "email is
            // invalid" and matches a known phrase.
            val stableCode = result.error.trim().lowercase(Locale.ROOT)
            // Expected user-side failures outside the 5xx range get no support link.
            val fieldOrCredentialCause = result.httpStatus !in 500..599 && (stableCode in AuthErrors.userFacingCodes ||
                (stableCode == "no_connection" && !networkAvailable) ||
                listOf("login is invalid", "email is invalid", "username is already taken",
                    "username must be", "name must", "password must", "email is already registered", "email already", "username already")
                    .any { stableCode.contains(it, ignoreCase = false) })
            if (!fieldOrCredentialCause) {
                // Only lowercase identifier-style codes up to 80 characters are passed on, and
                // anything else becomes empty. "login_failed" is kept, while "Login failed"
                // becomes "".
                val errorCode = result.error.takeIf { Regex("[a-z][a-z0-9_.]{0,79}").matches(it) }.orEmpty()
                SupportReport.attachSupportButton(container, message, if (registerMode) LocalizedStrings.getString(R.string.sign_up_submit) else LocalizedStrings.getString(R.string.sign_in_submit), FailureInfo(if (registerMode) "auth.registration_failed" else "auth.login_failed", result.httpStatus, errorCode))
                return
            }
        }
        // For user-side errors or no message, any support view attached earlier is removed by its
        // tag.
        container.findViewWithTag<View>("garvenix_telegram_error_support")?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    /**
     * An empty id is always treated as current, because a fresh login has no stored user to
     * compare with.
     */
    internal fun isCurrentUser(userId: String): Boolean {
        if (userId.isNotEmpty() && SessionStore.sp.getString("user_id", "").orEmpty() != userId) return false
        return true
    }

    /**
     * Acts only for a re-sign-in sheet whose user is still stored and whose session is not READY.
     * It moves the session to SIGN_IN_REQUIRED with the original error, or a fallback code when
     * that is blank. A status of 0 or less becomes 401.
     */
    internal fun reportSessionError(userId: String, state: SessionState) {
        if (userId.isEmpty() || !isCurrentUser(userId) || SessionManager.currentState().kind == AuthStatus.READY) return
        SessionManager.transition(SessionManager.currentKey(), AuthStatus.SIGN_IN_REQUIRED, state.reason.ifBlank { "session_credentials_invalid" }, state.status.takeIf { it > 0 } ?: 401)
    }

    /**
     * Matches codes exactly and case-sensitively against known server codes. Anything unlisted,
     * such as "Rate_Limited", falls back to the generic message from getErrorMessage.
     */
    fun mapErrorToMessage(context: Context, error: String): String {
        val message = when (error) {
            "user_banned", "account_deleted", "account_banned", "account_restricted" -> R.string.auth_account_unavailable
            "email_verification_required" -> R.string.email_verification_required
            "username is already taken" -> R.string.auth_username_taken
            "verification_not_found", "verification_expired", "verification_challenge_expired", "email_code_invalid_or_expired", "code_expired" -> R.string.verification_code_expired
            "code_invalid", "bad_code", "verification_invalid", "verification_code_invalid", "invalid_code", "email_code_invalid", "verification_code_incorrect" -> R.string.invalid_verification_code
            "session_expired", "session_changed", "login_required" -> R.string.auth_session_expired
            "rate_limited", "auth_rate_limited", "verification_rate_limited", "verification_cooldown" -> R.string.auth_rate_limited
            "invalid_password", "password_invalid", "password_required", "current_password_invalid", "google_link_reauthentication_required" -> R.string.auth_password_invalid
            "mail_sender_not_configured", "mail_not_accepted" -> R.string.auth_mail_failed
            "google_cancelled" -> R.string.auth_google_cancelled
            "google_email_collision", "google_link_required" -> R.string.auth_google_linking_required
            "google_email_unverified", "google_token_invalid", "google_invalid_credential", "google_unavailable", "google_not_configured", "google_provider_unavailable", "google_keys_unavailable" -> R.string.auth_google_unavailable
            "google_link_email_mismatch" -> R.string.auth_google_email_mismatch
            "google_challenge_used_or_expired", "google_challenge_expired", "google_challenge_invalid_or_expired", "google_challenge_invalid" -> R.string.auth_google_expired
            "google_account_already_linked", "google_identity_already_linked", "google_subject_conflict", "google_subject_already_linked", "google_already_linked" -> R.string.auth_google_already_linked
            else -> return getErrorMessage(context)
        }
        return context.getString(message)
    }

    /**
     * Unwraps the ContextWrapper chain until it reaches an ActivityBase. The takeIf stops a
     * wrapper whose base context is itself by yielding null. A chain that ends without an
     * ActivityBase returns null.
     */
    fun findActivity(context: Context?): ActivityBase? {
        var current = context
        while (current is ContextWrapper && current !is ActivityBase) current = current.baseContext.takeIf { it !== current }
        return current as? ActivityBase
    }
}
