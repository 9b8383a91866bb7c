/*
 * Shows the signed-in user's profile for editing, filling the name, username and email inputs and
 * the avatar from SessionStore. onCreate leaves early with a toast when no user id is stored.
 * Otherwise it wires the buttons, the avatar picker and a watcher on the username input, then
 * fills the fields; onResume and swipe-to-refresh fill them again. The filling code and the
 * watcher share the isRefreshing flag, so only the user's own typing sets hasPendingChanges and
 * hides the message line. The companion holds helpers that show or hide that message and turn
 * server error text into a localized string.
 */
package com.garvenix.orgs.ui.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.artwork.ViewUtils
import app.databinding.ProfileBinding
import app.jobs.BaseActivity
import app.library.LocalizedStrings
import app.library.SessionStore
import app.panel.ActionRunnable
import app.ui2.BadgeBinder
import app.ui2.NameBadgeLoader
import com.garvenix.orgs.data.remote.Repo
import kotlinx.coroutines.Job
import androidx.lifecycle.lifecycleScope
import app.account.profileUpdateTask
import app.handler.ActivityCallbacks
import kotlinx.coroutines.launch
import com.garvenix.orgs.R

class ProfileActivity : BaseActivity() {

    internal lateinit var binding: ProfileBinding

    /**
     * The launcher is registered as a property initializer because the result API needs
     * registration before the activity starts. A null uri, as when the picker is dismissed, leaves
     * the avatar unchanged. A picked image is only shown on screen here, and the initials are
     * hidden so they do not cover it.
     */
    internal val imagePickLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                ViewUtils.setVisible(binding.avatarInitials, false)
                binding.avatarImage.setImageURI(uri)
            }
            // The picked image goes up as the new avatar (ActivityCallbacks kind 5: avatarUploadTask).
            ActivityCallbacks(5, this).onActivityResult(uri)
        }

    // True while the fields are filled in programmatically, so the text watcher ignores those edits
    internal var isRefreshing = false

    internal var usernameState: Repo.UsernameState? = null
    internal var lastUsername = ""
    internal var hasPendingChanges = false
    internal var pendingRequest: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ViewUtils.attachSwipeRefresh(this) { populateFields() }

        // With an empty stored id the activity finishes before any listener is set or any field is
        // filled.
        val userId = SessionStore.sp.getString("user_id", "").orEmpty()
        if (userId.isEmpty()) {
            ViewUtils.showToast(this, getString(R.string.profile_activity_toast))
            finish()
            return
        }

        binding.backButton.setOnClickListener { finish() }
        binding.editAvatarButton.setOnClickListener { imagePickLauncher.launch("image/*") }
        binding.avatarFrame.setOnClickListener { imagePickLauncher.launch("image/*") }
        binding.changePhotoButton.setOnClickListener { imagePickLauncher.launch("image/*") }
        // Save sends the edited name and handle (profileUpdateTask), one request at a time.
        binding.saveButton.setOnClickListener {
            if (pendingRequest?.isActive != true) {
                pendingRequest = lifecycleScope.launch {
                    profileUpdateTask(binding.nameInput.text.toString().trim(), "", binding.usernameInput.text.toString().trim(), this@ProfileActivity)
                }
            }
        }

        // afterTextChanged also fires for setText, so without the isRefreshing check the edits
        // made by populateFields would look like user typing.
        binding.usernameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!isRefreshing) {
                    hasPendingChanges = true
                    hideMessage(this@ProfileActivity)
                }
            }
        })

        populateFields()
    }

    override fun onResume() {
        super.onResume()
        // On first start this repeats the fill done in onCreate, and the isRefreshing guard keeps
        // the repeat from marking pending changes.
        val userId = SessionStore.sp.getString("user_id", "").orEmpty()
        if (userId.isNotEmpty()) {
            populateFields()
        }
    }

    internal fun populateFields() {
        // This must be set before the setText calls below, because the watcher runs synchronously
        // inside setText.
        isRefreshing = true
        binding.nameInput.setText(SessionStore.getUserName())

        // Removes and unbinds any badge binding kept for the name input, then attaches a badge
        // loader to the label that now shows the same name.
        BadgeBinder.bindings.remove(binding.nameInput)?.get()?.restoreView()
        binding.nameLabel.text = SessionStore.getUserName()
        NameBadgeLoader.attach(binding.nameLabel, this)

        binding.usernameInput.setText(SessionStore.getUserUsername())
        binding.emailInput.setText(SessionStore.getUserEmail())

        isRefreshing = false
        // The header reads the stored preference values, not the inputs, so unsaved edits do not
        // change the avatar or its initials.
        bindUserHeader()
    }

    internal fun bindUserHeader() {
        val image = SessionStore.sp
            .getString("user_image", "")
            .orEmpty()
        val initial = SessionStore.sp
            .getString("user_name", "")
            .orEmpty()
        ViewUtils.loadImageOrInitials(
            binding.avatarImage,
            binding.avatarInitials,
            image,
            initial
        )
    }

    companion object {
        internal fun hideMessage(activity: ProfileActivity) {
            ViewUtils.setVisible(activity.binding.messageText, false)
        }

        /**
         * Text and colour are set before the view is made visible, so stale text is never shown.
         * The last step queues a runnable on the message view, so it runs on the UI thread after
         * this update.
         */
        internal fun showMessage(activity: ProfileActivity, text: String, colorRes: Int) {
            activity.binding.messageText.text = text
            activity.binding.messageText.setTextColor(
                ContextCompat.getColor(activity, colorRes)
            )
            ViewUtils.setVisible(activity.binding.messageText, true)
            activity.binding.messageText.post(ActionRunnable(3, activity))
        }

        /**
         * Matches the trimmed error against known phrases without regard to case, and the first
         * match wins; not_signed_in, session_expired and no_connection must match exactly. Order
         * matters: "Username must be between 3 and 20" also contains "name must be between", but
         * it hits the username branch first. When nothing matches, currentUseRes is used if it is
         * non-zero, and otherwise a general string is used.
         */
        internal fun localizeError(context: ProfileActivity, error: String, currentUseRes: Int): String {
            val raw = error.trim()

            var message = when {
                raw.contains("email is already registered", true) ->
                    LocalizedStrings.getString(R.string.profile_email_taken)
                raw.contains("username is already taken", true) ->
                    LocalizedStrings.getString(R.string.profile_username_in_use)
                raw.contains("Username must be", true) ->
                    LocalizedStrings.getString(R.string.profile_username_rules)
                raw.contains("name must be between", true) ->
                    LocalizedStrings.getString(R.string.profile_name_length_error)
                raw.contains("email is invalid", true) ->
                    LocalizedStrings.getString(R.string.profile_email_invalid)
                raw.contains("Only JPG", true) ->
                    LocalizedStrings.getString(R.string.profile_image_type_error)
                raw.contains("smaller than", true) ->
                    LocalizedStrings.getString(R.string.profile_image_size_error)
                raw.contains("not signed in", true) ||
                        raw == "not_signed_in" -> LocalizedStrings.getString(R.string.not_signed_in)
                raw == "session_expired" ||
                        raw.contains("session has expired", true) ||
                        raw.contains("session has been expired", true) -> context.getString(2131887432)
                raw == "no_connection" -> LocalizedStrings.getString(R.string.no_connection)
                else -> ""
            }

            if (message.length <= 0) {
                message = if (currentUseRes != 0) {
                    context.getString(currentUseRes)
                } else {
                    LocalizedStrings.getString(R.string.profile_update_failed)
                }
            }

            return message
        }
    }
}
