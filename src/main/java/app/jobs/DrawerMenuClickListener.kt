/*
 * Handles a side-drawer menu row: it always closes the drawer first, then performs one destination
 * chosen from the entry's tab index and the constructor flags.
 */
package app.jobs

import android.content.Intent
import android.view.View
import app.settings.SettingsDialogs
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.account.AccountActivity
import com.garvenix.orgs.ui.account.ReportsActivity
import com.garvenix.orgs.ui.company.CompaniesActivity
import com.garvenix.orgs.ui.downloads.DownloadsActivity
import com.garvenix.orgs.ui.library.HistoryActivity
import com.garvenix.orgs.ui.library.MyListActivity
import com.garvenix.orgs.ui.notifications.NotificationsActivity

class DrawerMenuClickListener(
    private val activity: MainActivity,
    private val menuItem: DrawerEntry,
    private val showDownloads: Boolean,
    private val showNotifications: Boolean,
    private val showReports: Boolean,
    private val openSignIn: Boolean,
    private val showCompanies: Boolean,
    private val showMyList: Boolean,
    private val showHistory: Boolean,
    private val showAccount: Boolean
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.binding.drawerLayout.closeDrawers()
        // Cases are checked in order and only the first match runs. A non-negative tabIndex beats
        // every flag: an entry with tabIndex 2 and showDownloads true only switches to tab 2. If
        // nothing matches, the click just closes the drawer.
        when {
            menuItem.tabIndex >= 0 -> activity.selectTab(menuItem.tabIndex)
            showDownloads -> activity.startActivity(Intent(activity, DownloadsActivity::class.java))
            showNotifications -> activity.startActivity(Intent(activity, NotificationsActivity::class.java))
            showReports -> activity.startActivity(Intent(activity, ReportsActivity::class.java))
            // When openSignIn is the first true flag, the settings dialog from SettingsDialogs is
            // shown.
            openSignIn -> SettingsDialogs.showSettingsDialog(activity)
            showCompanies -> activity.startActivity(Intent(activity, CompaniesActivity::class.java))
            showMyList -> activity.startActivity(Intent(activity, MyListActivity::class.java))
            showHistory -> activity.startActivity(Intent(activity, HistoryActivity::class.java))
            showAccount -> activity.startActivity(Intent(activity, AccountActivity::class.java))
        }
    }
}
