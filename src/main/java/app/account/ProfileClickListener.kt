/*
 * Handles clicks on the profile screen, with [action] picking the behavior: close, open the image
 * picker, or save. Saving trims name, handle and email and checks them in order, showing a toast
 * for the first failure. It then refuses a handle known to be taken and launches the update on the
 * activity's lifecycle scope.
 */
package app.account

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.artwork.showToast
import app.auth.AuthDialogs
import com.garvenix.orgs.R.string
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.ui.account.ProfileActivity
import kotlinx.coroutines.launch

// [action]: 0 closes, 1 and 2 pick an image, anything else validates and saves the profile.
class ProfileClickListener(
    private val activity: ProfileActivity,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> activity.finish()
            1 -> activity.imagePickLauncher.launch("image/*")
            2 -> activity.imagePickLauncher.launch("image/*")
            else -> {
                // hasPendingChanges is the in-flight guard: while a save runs, further save clicks
                // do nothing.
                if (!activity.hasPendingChanges) {
                    val binding = activity.binding
                    val newName = binding.waitingListeners.text.toString().trim()
                    // The leading @ is removed after trimming, so " @bob " becomes bob.
                    val newHandle = binding.responseDelivery.text.toString().trim().removePrefix("@")
                    val newEmail = binding.finishedListeners.text.toString().trim()
                    if (newName.length < 2) {
                        showToast(activity, activity.getString(string.ph_name_required))
                    } else if (newHandle.isBlank()) {
                        showToast(activity, activity.getString(string.ph_handle_required))
                    } else if (!newHandle.matches(Regex("^[A-Za-z0-9_]{3,30}$"))) {
                        showToast(activity, activity.getString(string.ph_handle_rule))
                    } else if (newEmail.isBlank()) {
                        showToast(activity, activity.getString(string.ph_email_required))
                    } else if (!newEmail.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) {
                        showToast(activity, activity.getString(string.ph_email_rule))
                    } else {
                        val state = activity.usernameState
                        // A null availability state lets the save go ahead; only a state known to
                        // be unavailable blocks it.
                        if (state != null && !state.available) {
                            showToast(activity, activity.getString(string.ph_username_taken))
                        } else {
                            activity.hasPendingChanges = true
                            binding.cacheQueue.alpha = 0.6f
                            activity.lifecycleScope.launch {
                                val result = RemoteRepository.updateAccount(
                                    newName,
                                    newHandle,
                                    newEmail,
                                )
                                // The guard and the dimming are reset before the result is
                                // handled, so a failed save can be retried.
                                activity.hasPendingChanges = false
                                binding.cacheQueue.alpha = 1.0f
                                if (result.ok) {
                                    activity.finish()
                                } else {
                                    showToast(activity, AuthDialogs.mapErrorToMessage(activity, result.error))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
