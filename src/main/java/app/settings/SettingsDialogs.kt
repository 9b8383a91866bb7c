/*
 * Builds the settings bottom sheet and two single-choice download dialogs from values stored in
 * SessionStore and DownloadService. showSettingsDialog first checks the shared dialogHelper and
 * the activity's state, then inflates the sheet layout and binds every required view into a
 * SettingsSheetBinding. It inserts an ad card and three extra option rows into the scroll body, fills each
 * row from stored preferences and attaches its listeners. The finished dialog is registered with
 * dialogHelper at the end. addOption builds the extra rows, and the two picker functions open
 * DialogBuilder lists whose checked item comes from the stored setting.
 */
package app.settings

import android.view.View

import app.databinding.SettingsSheetBinding
import app.account.SubscriptionToggleListener
import app.artwork.ViewUtils
import app.auth.ActivityActions
import app.auth.BottomSheetShowListener
import app.channel.ActionClickListener
import app.data.BottomSheetManager
import app.home.ClickDispatcher as MultiActionClickListener
import app.detail.languageChoiceClickListener
import app.download.ChannelCopier
import app.download.DownloadUtils
import app.library.ui.ChoiceDialogClickListener as ClickDispatcher
import app.jobs.DismissClickListener
import app.library.HistorySync
import app.library.LocalizedStrings
import app.library.SessionStore
import app.library.ui.ChoiceDialogClickListener
import app.ui2.MenuClickListener
import app.ui2.NameBadgeLoader
import android.content.Context
import android.view.Gravity
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.gms.internal.ads.Am
import com.garvenix.orgs.R
import com.garvenix.orgs.data.download.DownloadService
import app.core.Action
import androidx.core.content.ContextCompat
import app.sheet.ActionSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder as DialogBuilder
import app.base.ActivityBase
import androidx.appcompat.app.AppCompatActivity

/**
 * Settings bottom sheet ([showSettingsDialog]) and the download option dialogs
 * ([showCountDialog], [showDownloadDestinationDialog]).
 */
object SettingsDialogs {

    /**
     * One instance is shared by every call because it lives in the object. showSettingsDialog asks
     * it whether a sheet is already showing, passes it the dialog with the ad card, and finally
     * hands it the dialog to track.
     */
    val dialogHelper = BottomSheetManager(10, false)

    fun showSettingsDialog(ctx: Context) {
        // A Context that is not an ActivityBase makes the call return silently, because the sheet
        // needs the activity's inflater, strings and package info.
        val activity = ctx as? ActivityBase ?: return
        // Stops a second sheet from being built while one is showing, or on an activity that is
        // already finishing.
        if (dialogHelper.isShowing(activity) || activity.isFinishing) {
            return
        }

        val dialog = ActionSheetDialog(activity)
        val card = activity.layoutInflater.inflate(R.layout.bottom_sheet_settings, null, false)

        // Bind the sheet's views, failing on the first one that is missing.
        val missingView = { id: Int ->
            NullPointerException("Missing required view with ID: " + card.resources.getResourceName(id))
        }
        val versionText = card.findViewById<TextView>(R.id.version_text) ?: throw missingView(R.id.version_text)
        val avatarInitials = card.findViewById<TextView>(R.id.avatar_initials) ?: throw missingView(R.id.avatar_initials)
        val accountSubtitle = card.findViewById<TextView>(R.id.account_subtitle) ?: throw missingView(R.id.account_subtitle)
        val accountDivider = card.findViewById<View>(R.id.account_divider) ?: throw missingView(R.id.account_divider)
        val accountName = card.findViewById<TextView>(R.id.account_name) ?: throw missingView(R.id.account_name)
        val avatarImage = card.findViewById<ImageView>(R.id.avatar_image) ?: throw missingView(R.id.avatar_image)
        val menuButton = card.findViewById<ImageButton>(R.id.menu_button) ?: throw missingView(R.id.menu_button)
        val autoplaySwitch = card.findViewById<SwitchCompat>(R.id.autoplay_switch) ?: throw missingView(R.id.autoplay_switch)
        card.findViewById<TextView>(R.id.sheet_title) ?: throw missingView(R.id.sheet_title)
        val languageValue = card.findViewById<TextView>(R.id.language_value) ?: throw missingView(R.id.language_value)
        val profileTitle = card.findViewById<TextView>(R.id.profile_title) ?: throw missingView(R.id.profile_title)
        val notificationsSwitch = card.findViewById<SwitchCompat>(R.id.notifications_switch)
            ?: throw missingView(R.id.notifications_switch)
        val qualityValue = card.findViewById<TextView>(R.id.quality_value) ?: throw missingView(R.id.quality_value)
        val autoplayRow = card.findViewById<LinearLayout>(R.id.autoplay_row) ?: throw missingView(R.id.autoplay_row)
        val aboutRow = card.findViewById<LinearLayout>(R.id.about_row) ?: throw missingView(R.id.about_row)
        val languageRow = card.findViewById<LinearLayout>(R.id.language_row) ?: throw missingView(R.id.language_row)
        val logoutRow = card.findViewById<LinearLayout>(R.id.logout_row) ?: throw missingView(R.id.logout_row)
        val profileRow = card.findViewById<LinearLayout>(R.id.profile_row) ?: throw missingView(R.id.profile_row)
        val notificationsRow = card.findViewById<LinearLayout>(R.id.notifications_row)
            ?: throw missingView(R.id.notifications_row)
        val qualityRow = card.findViewById<LinearLayout>(R.id.quality_row) ?: throw missingView(R.id.quality_row)
        val wifiOnlyRow = card.findViewById<LinearLayout>(R.id.wifi_only_row) ?: throw missingView(R.id.wifi_only_row)
        val accountInfo = card.findViewById<LinearLayout>(R.id.account_info) ?: throw missingView(R.id.account_info)
        val dismissButton = card.findViewById<ImageView>(R.id.dismiss_button) ?: throw missingView(R.id.dismiss_button)
        val scrollView = card.findViewById<ScrollView>(R.id.scroll_view) ?: throw missingView(R.id.scroll_view)
        val wifiOnlySwitch = card.findViewById<SwitchCompat>(R.id.wifi_only_switch)
            ?: throw missingView(R.id.wifi_only_switch)
        // The cast assumes the layout's root view is a LinearLayout, because it is passed to
        // SettingsSheetBinding and set as the dialog's content.
        val root = card as LinearLayout
        val binding = SettingsSheetBinding(
            root, versionText, avatarInitials, accountSubtitle, accountDivider, accountName, avatarImage,
            menuButton, autoplaySwitch, languageValue, profileTitle, notificationsSwitch, qualityValue,
            autoplayRow, aboutRow, languageRow, logoutRow, profileRow, notificationsRow, qualityRow,
            wifiOnlyRow, accountInfo, dismissButton, scrollView, wifiOnlySwitch,
        )
        dialog.setContentView(root)

        // The ad card goes first in the scrollable body, above the settings rows.
        val banner = Am(activity, SheetAction(dialog, activity, 0))
        // The ScrollView's first child is the column that holds all the rows. Inserting at index 0
        // puts the ad card above everything that the layout already contains.
        val body = binding.scrollView.getChildAt(0) as LinearLayout
        val bannerCard = banner.J_3 as LinearLayout
        val bannerParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        bannerParams.bottomMargin = ViewUtils.dpToPx(activity, 12f)
        body.addView(bannerCard, 0, bannerParams)
        // Attached before show(), which posts it (one set later never runs): it runs once the
        // whole sheet has been filled in.
        dialog.setOnShowListener(BottomSheetShowListener(10, dialog))
        dialogHelper.show(UiOrUnregisterAction(banner, 1), dialog, activity)

        HistorySync.scheduleSync()

        // Close.
        binding.dismissButton.setOnClickListener(DismissClickListener(dialog, 26))

        // Notifications toggle: tapping anywhere on the row flips the switch.
        binding.notificationsSwitch.isChecked = SessionStore.isNotificationsEnabled()
        // The same listener class serves all three switch rows. It gets the whole binding and a
        // selector: 0 here, 1 for autoplay and 2 for wifi-only.
        binding.notificationsRow.setOnClickListener(SwitchRowClickListener(binding, 0))
        // This constructor takes no arguments, while the wifi-only switch uses the one that takes
        // the activity.
        binding.notificationsSwitch.setOnCheckedChangeListener(SwitchChangeListener())

        // Language: tapping the row opens the language picker.
        val languageValues = arrayOf("ar", "en")
        val languageEntries = arrayOf(
            activity.getString(R.string.lang_arabic), activity.getString(R.string.lang_english))
        // The codes and labels are matched by position, so a stored "ar" gives index 0 and shows
        // the Arabic label. The same index is passed to the picker as the preselected choice.
        val selectedLanguageIndex = languageValues.indexOf(LocalizedStrings.language)
        binding.languageValue.text = languageEntries[selectedLanguageIndex]
        binding.languageRow.isFocusable = true
        binding.languageRow.setOnClickListener(
            languageChoiceClickListener(activity, languageEntries, selectedLanguageIndex, languageValues, dialog))

        // Autoplay toggle: tapping anywhere on the row flips the switch.
        binding.autoplaySwitch.isChecked = SessionStore.sp.getBoolean("autoplay_servers", false)
        binding.autoplayRow.setOnClickListener(SwitchRowClickListener(binding, 1))
        binding.autoplaySwitch.setOnCheckedChangeListener(SubscriptionToggleListener(3, activity))

        binding.menuButton.setOnClickListener(MenuClickListener(activity, 1))

        // Playback quality.
        binding.qualityValue.text = when (SessionStore.sp.getString("play_quality", "auto")) {
            "high" -> activity.getString(R.string.quality_high); "medium" -> activity.getString(R.string.quality_medium)
            "low" -> activity.getString(R.string.quality_low); else -> activity.getString(R.string.quality_auto)
        }
        binding.qualityRow.setOnClickListener(MultiActionClickListener(activity, 17, binding))

        // WiFi-only downloads toggle: tapping anywhere on the row flips the switch.
        binding.wifiOnlySwitch.isChecked = SessionStore.sp.getBoolean("download_wifi_only", true)
        binding.wifiOnlyRow.setOnClickListener(SwitchRowClickListener(binding, 2))
        binding.wifiOnlySwitch.setOnCheckedChangeListener(SwitchChangeListener(activity))

        // This is the same column the ad card went into. Each addOption call inserts at index 1,
        // so the rows end up in reverse call order: ad card, more, destination, parallel, then the
        // layout's own rows.
        val options = binding.scrollView.getChildAt(0) as LinearLayout
        addOption(options, activity, R.string.download_utils_option_parallel, ActivityActions(activity, 2))
        // SheetAction is built with selector 1 here, while the ad card's action uses 0. Both get
        // the sheet dialog and the activity.
        addOption(options, activity, R.string.download_destination, SheetAction(dialog, activity, 1))
        addOption(options, activity, R.string.settings_option_more, ActivityActions(activity, 3))
        binding.aboutRow.setOnClickListener(MenuClickListener(activity, 2))

        // Account rows: signed in shows the user's name, subtitle and avatar;
        // otherwise only the login title.
        val loggedIn = SessionStore.isLoggedIn()
        // When signed out, the account info, logout row and divider are all hidden, and only the
        // profile row remains with the login title.
        ViewUtils.setVisible(binding.accountInfo, loggedIn)
        ViewUtils.setVisible(binding.logoutRow, loggedIn)
        ViewUtils.setVisible(binding.accountDivider, loggedIn)
        binding.profileTitle.setText(if (loggedIn) R.string.settings_my_account else R.string.login)
        if (loggedIn) {
            var name = SessionStore.getUserName()
            if (name.isBlank()) {
                name = activity.getString(R.string.default_user_name)
            }
            binding.accountName.text = name
            // The subtitle falls back step by step: email first, then login, then a generic
            // account string. It uses the first value that is not blank.
            var subtitle = SessionStore.getUserEmail()
            if (subtitle.isBlank()) {
                subtitle = SessionStore.getUserUsername()
                if (subtitle.isBlank()) {
                    subtitle = activity.getString(R.string.settings_account_subtitle)
                }
            }
            binding.accountSubtitle.text = subtitle
            // The avatar loader gets the raw stored user name, not the default name that was
            // substituted above for display.
            ViewUtils.loadImageOrInitials(
                binding.avatarImage, binding.avatarInitials, SessionStore.getUserImage(), SessionStore.getUserName())
        }
        NameBadgeLoader.attach(binding.accountName, activity)
        // The profile and logout rows use two different constructors, told apart only by argument
        // order: dialog then activity here, activity then dialog for logout.
        binding.profileRow.setOnClickListener(ProfileClickListener(dialog, activity))
        binding.logoutRow.setOnClickListener(ProfileClickListener(activity, dialog))

        // App version; empty when the package info can't be read.
        val versionName = runCatching {
            // A null versionName also becomes empty. runCatching turns any exception from the
            // lookup into the same empty default.
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        }.getOrDefault("")
        binding.versionText.text = activity.getString(R.string.settings_version, versionName)

        dialogHelper.track(dialog)
    }

    fun showCountDialog(activity: ActivityBase, onChanged: Action) {
        // 0 means no limit and shows the unlimited label. 1 to 4 are shown with the numeric format
        // string.
        val parallelLimits = intArrayOf(0, 1, 2, 3, 4)
        val items = Array(parallelLimits.size) { index ->
            val limit = parallelLimits[index]
            if (limit == 0) activity.getString(R.string.download_utils_parallel_unlimited)
            else activity.getString(R.string.download_utils_parallel_limit, limit)
        }
        // The checked item is the current limit's position in the array. A limit of 3 checks index
        // 3. A value outside 0 to 4 gives -1, which coerceAtLeast turns into 0, so "unlimited"
        // appears selected. ClickDispatcher gets the same array to map a tapped index back to a
        // limit.
        DialogBuilder(activity)
            .setTitle(R.string.download_utils_option_parallel)
            .setSingleChoiceItems(items, parallelLimits.indexOf(DownloadUtils.parallelLimit())
                .coerceAtLeast(0), ClickDispatcher(activity, parallelLimits) { onChanged() })
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // Download destination picker: "ask" (folder picker per download), "" (the
    // app's library) or a chosen custom folder.
    fun showDownloadDestinationDialog(activity: ActivityBase) {
        // These codes line up by index with optionLabels and checkedItem. The dispatcher receives
        // this array, so a tap on index 2 yields "choose" rather than a stored folder value.
        val options = arrayOf("ask", "", "choose")
        val optionLabels = arrayOf(
            activity.getString(R.string.download_destination_ask),
            activity.getString(R.string.download_destination_library),
            activity.getString(R.string.download_destination_custom),
        )
        // The key defaults to "ask" when unset, so a fresh install checks the first option.
        val current = SessionStore.sp.getString("download_destination_default_v2", "ask")
        val currentLabel = when (current) {
            "ask" -> optionLabels[0]
            "" -> optionLabels[1]
            else -> ChannelCopier.destinationLabel(current ?: "")
        }
        // The labels are copied so optionLabels itself stays unchanged. Only when a custom folder
        // is stored, for example one whose destination label is "Movies", does the third entry
        // become the custom-selected string with that label.
        val choiceLabels = optionLabels.copyOf().also {
            if (!current.isNullOrEmpty() && current != "ask") {
                it[2] = activity.getString(R.string.download_destination_custom_selected, currentLabel)
            }
        }
        // Any stored value other than "ask" or empty is treated as a custom folder and checks the
        // third entry.
        val checkedItem = when (current) {
            "ask" -> 0
            "" -> 1
            else -> 2
        }
        DialogBuilder(activity)
            .setTitle(R.string.download_destination)
            .setSingleChoiceItems(choiceLabels, checkedItem, ClickDispatcher(options, 8, activity))
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    // Called by app.download2's DownloadActionListener (kind 0) and
    // DownloadItemActionHandler (the storage menu's "location"): the downloads screen's hosts are BaseActivity.
    fun showDownloadSettings(activity: AppCompatActivity, onChanged: Action) = showCountDialog(activity as ActivityBase, onChanged)

    fun showDownloadLocation(activity: AppCompatActivity) = showDownloadDestinationDialog(activity as ActivityBase)

    // Adds a plain text option row right below the first child of the container.
    fun addOption(
        container: LinearLayout,
        activity: ActivityBase,
        titleRes: Int,
        onClick: Action,
    ) {
        val row = TextView(activity)
        row.setText(titleRes)
        row.textSize = 13f
        // The 48dp minimum height and the 12dp and 8dp padding are converted to pixels for the
        // activity's screen density.
        row.minimumHeight = ViewUtils.dpToPx(activity, 48f)
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(
            ViewUtils.dpToPx(activity, 12f), ViewUtils.dpToPx(activity, 8f),
            ViewUtils.dpToPx(activity, 12f), ViewUtils.dpToPx(activity, 8f))
        row.setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
        row.isFocusable = true
        // The Action is not called directly. It is wrapped in ActionClickListener with selector
        // 10.
        row.setOnClickListener(ActionClickListener(10, onClick))
        container.addView(row, 1)
    }
}

/*
 * An action of the settings sheet, chosen by kind, on the sheet's dialog and its activity: kind 1
 * (the "download destination" option row) opens the destination picker over the sheet. Kind 0 is
 * the ad card's action, which the ads SDK's card runs; nothing says what it does.
 */
class SheetAction(
    private val dialog: com.google.android.material.bottomsheet.BottomSheetDialog,
    private val activity: ActivityBase,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            1 -> SettingsDialogs.showDownloadDestinationDialog(activity)
        }
        return Unit
    }
}
