/*
 * The views of the settings sheet (layout bottom_sheet_settings) that SettingsDialogs binds one by
 * one and hands on: the rows, their values and switches, the account block, the version line and
 * the scroll view whose column takes the ad card and the extra option rows.
 */
package app.databinding

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat

class SettingsSheetBinding(
    val root: LinearLayout,
    val versionText: TextView,
    val avatarInitials: TextView,
    val accountSubtitle: TextView,
    val accountDivider: View,
    val accountName: TextView,
    val avatarImage: ImageView,
    val menuButton: ImageButton,
    val autoplaySwitch: SwitchCompat,
    val languageValue: TextView,
    val profileTitle: TextView,
    val notificationsSwitch: SwitchCompat,
    val qualityValue: TextView,
    val autoplayRow: LinearLayout,
    val aboutRow: LinearLayout,
    val languageRow: LinearLayout,
    val logoutRow: LinearLayout,
    val profileRow: LinearLayout,
    val notificationsRow: LinearLayout,
    val qualityRow: LinearLayout,
    val wifiOnlyRow: LinearLayout,
    val accountInfo: LinearLayout,
    val dismissButton: ImageView,
    val scrollView: ScrollView,
    val wifiOnlySwitch: SwitchCompat,
)
