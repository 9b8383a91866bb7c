/*
 * Maps an integer action code, fixed when the listener is built, to one main-screen behaviour:
 * opening the remote ad link, hiding the header, drawer and profile navigation, sign-in, the radio
 * screen and its playback, points, search, and building the catalog filter dialog. The clicked
 * view is ignored, so one class serves many views, each instance carrying its own code. Every
 * branch reads its state from the activity or the RadioSession singleton and acts independently of
 * the others. Codes that match no listed branch open the profile.
 */
package app.jobs

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.view.GravityCompat
import app.account.ProfileTextWatcher
import app.artwork.ViewUtils
import app.auth.AuthSession
import app.download.ActionThunk
import radio.RadioSession
import app.library.LocalizedStrings
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.points.PointsActivity
import com.garvenix.orgs.ui.radio.RadioActivity
import com.garvenix.orgs.ui.search.SearchActivity
import ui.filter.CatalogCallback
import ui.filter.ChipGroupScrollRunnable
import ui.filter.DismissHandler
import ui.filter.FilterClickListener
import ui.filter.FilterFragment
import ui.filter.FilterPanel

/**
 * The action value only selects a branch in onClick and never changes, so an instance always
 * repeats the same behaviour.
 */
class MainClickListener(
    private val activity: MainActivity,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> { // openAdBanner
                val value = ServerConfigManager.getRemoteStringOrDefault("ad_banner_url", "")
                // A blank value, including the empty default when the remote key is absent, means
                // no banner link is configured, so the click does nothing.
                if (value.isBlank()) {
                    return
                }

                // Starting a VIEW intent throws when no installed app can handle the URI.
                // runCatching turns that into an error toast instead of a crash.
                runCatching {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(value))
                    )
                }.onFailure { e ->
                    ViewUtils.showToast(activity, activity.getString(R.string.str_error_something_went_wrong))
                }
            }
            1 -> { // hideHeader
                ViewUtils.setVisible(activity.headerContainer, false)
            }
            2 -> { // openProfile
                // The drawer is closed before navigating so it is not still open when the user
                // comes back.
                activity.binding.drawerLayout.closeDrawers()
                activity.openProfile()
            }
            3 -> { // openSignIn
                activity.binding.drawerLayout.closeDrawers()
                // What runs after sign-in is decided by AuthSession and the ActionThunk it is
                // given, not here.
                AuthSession.requireSignIn(
                    activity,
                    ActionThunk(activity, 7, null)::invoke
                )
            }
            4 -> { // openRadio
                // Nothing opens without a current channel or with a blank id. Id, title and image
                // are passed as extras so RadioActivity shows the channel it was launched for.
                val ch = RadioSession.channel ?: return
                val channelId = ch.id
                val channelTitle = ch.title
                val channelImage = ch.image
                if (channelId.isBlank()) {
                    return
                }
                val intent = Intent(activity, RadioActivity::class.java)
                intent.putExtra("radio_channel_id", channelId)
                intent.putExtra("radio_channel_title", channelTitle)
                intent.putExtra("radio_channel_image", channelImage)
                activity.startActivity(intent)
            }
            5 -> { // openDrawer
                activity.binding.drawerLayout.openDrawer(GravityCompat.START)
            }
            6 -> { // togglePlayPause
                val player = RadioSession.player
                if (player != null) {
                    // Flipping playWhenReady switches between playing and paused. The notification
                    // and state listeners are then told so their controls match. A null player
                    // leaves everything unchanged.
                    player.playWhenReady = !player.playWhenReady
                    RadioSession.updateNotification()
                    RadioSession.notifyListeners()
                }
            }
            7 -> { // closeRadio
                RadioSession.release(activity)
            }
            8 -> { // openPoints
                activity.binding.drawerLayout.closeDrawers()
                activity.startActivity(Intent(activity, PointsActivity::class.java))
            }
            9 -> { // openSearch
                activity.startActivity(Intent(activity, SearchActivity::class.java))
            }
            10 -> { // openFilter
                // Only the page currently shown in the pager is used. If it is not a
                // FilterFragment with a binding and poster adapter, the click is ignored.
                val fragment = activity.getFragment(activity.binding.viewPager.currentItem) as? FilterFragment
                if (fragment != null && fragment.isAdded && fragment.binding != null &&
                    fragment.isAdded && fragment.genreAdapterData != null
                ) {
                    // Any dialog from an earlier panel is dismissed first so only one filter
                    // dialog is ever showing. The new panel replaces fragment.filterPanel at the
                    // end.
                    fragment.operationLock?.popup?.dismiss()
                    val contentType = fragment.contentKind()
                    val filterPanel = FilterPanel(
                        fragment,
                        contentType,
                        fragment.filters,
                        CatalogCallback(fragment, 1),
                    )
                    val binding = filterPanel.binding
                    val dialog = filterPanel.popup
                    dialog.setContentView(binding.root)
                    // FilterClickListener branches on these integer codes, so each button's code
                    // must stay distinct from the others on the panel.
                    binding.typeAny.setOnClickListener(FilterClickListener(filterPanel, 11))
                    binding.typeMovie.setOnClickListener(FilterClickListener(filterPanel, 12))
                    binding.typeSerie.setOnClickListener(FilterClickListener(filterPanel, 1))
                    binding.durationAny.setOnClickListener(FilterClickListener(filterPanel, 2))
                    binding.durationShort.setOnClickListener(FilterClickListener(filterPanel, 3))
                    binding.durationMid.setOnClickListener(FilterClickListener(filterPanel, 4))
                    binding.durationLong.setOnClickListener(FilterClickListener(filterPanel, 5))
                    val queryInput = binding.searchInput
                    // The query is filled in before the text watcher is attached, so setting the
                    // initial text does not reach the watcher.
                    queryInput.setText(filterPanel.filters.query)
                    binding.clearButton.setOnClickListener(FilterClickListener(filterPanel, 6))
                    queryInput.addTextChangedListener(ProfileTextWatcher(1, filterPanel))
                    // The panel observes the fragment's view lifecycle, not the fragment's own, so
                    // it follows the view being created and destroyed.
                    val owner = fragment.viewLifecycleOwner
                    filterPanel.popupOwner = owner
                    owner.lifecycle.addObserver(filterPanel.observer)
                    binding.ratingToggle.setOnClickListener(FilterClickListener(filterPanel, 0))
                    binding.retryButton.setOnClickListener(FilterClickListener(filterPanel, 7))
                    binding.closeButton.setOnClickListener(FilterClickListener(filterPanel, 8))
                    // Dialog title depends on the catalog's content type
                    val title = if (contentType == "anime") {
                        LocalizedStrings.getString(R.string.anime)
                    } else if (contentType == "serie") {
                        filterPanel.resolveString(R.string.filter_panel_series)
                    } else {
                        filterPanel.resolveString(R.string.filter_panel_movies)
                    }
                    binding.titleText.text = title
                    binding.applyButton.setOnClickListener(FilterClickListener(filterPanel, 9))
                    binding.resetButton.setOnClickListener(FilterClickListener(filterPanel, 10))
                    dialog.setOnDismissListener(DismissHandler(0, filterPanel))
                    // Back cancels the dialog, but a touch outside it does not.
                    dialog.setCancelable(true)
                    dialog.setCanceledOnTouchOutside(false)
                    // Rendering before show() means the first visible frame already reflects the
                    // current filters.
                    filterPanel.bindFilters()
                    dialog.show()
                    // The window is sized after show() so the panel fills the whole screen.
                    dialog.window?.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // The keyboard starts hidden, and the window resizes instead of being covered
                    // when it appears.
                    dialog.window?.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    )
                    // Focus goes to the root so the query field does not take focus when the
                    // dialog opens.
                    binding.root.requestFocus()
                    // Posting defers the scroll until the chip groups have been laid out. The
                    // second argument tells the runnable which group to scroll.
                    binding.topChips.post(ChipGroupScrollRunnable(filterPanel, 0))
                    binding.bottomChips.post(ChipGroupScrollRunnable(filterPanel, 1))
                    filterPanel.search(false)
                    fragment.operationLock = filterPanel
                }
            }
            11 -> { // openProfile
                // Unlike code 2, this does not close the drawer first.
                activity.openProfile()
                return
            }
            else -> {
                activity.openProfile()
                return
            }
        }
    }
}
