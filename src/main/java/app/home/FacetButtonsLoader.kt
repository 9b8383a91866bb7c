/*
 * Fetches catalog facets once and turns either countries or genres into HomeButton entries for the
 * activity's grid. Every outcome is dropped when the context captured at construction no longer
 * holds. That happens if the activity is finishing or destroyed, loadToken changed, the API URL
 * changed, or the session generation moved on. Buttons are shown with a tab 1
 * QuickBrowseClickHandler, so taps open filtered posters.
 */
package app.home

import android.widget.TextView
import app.library.SessionStore
import app.ui2.getErrorMessage
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.HomeButton
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.home.QuickBrowseActivity
import java.util.concurrent.CancellationException

/**
 * Loads the country or genre buttons for one Quick Browse tab and shows them,
 * or an error message with a retry listener when loading fails.
 */
class FacetButtonsLoader(
    private val activity: QuickBrowseActivity,
    private val token: Long,
    private val expectedApiUrl: String,
    private val expectedSessionGeneration: Long,
    private val container: TextView,
    private val mode: String,
) {

    suspend fun load() {
        try {
            val facets = RemoteRepository.fetchCatalogFacets("all", "all", false)

            // The source (endpoint) or auth/session may have changed while this ran,
            // making this result meaningless — guard against rendering stale data.
            if (activity.isFinishing || activity.isDestroyed ||
                token != activity.loadToken ||
                expectedApiUrl != ServerConfigManager.getApiConfig().baseUrl() ||
                expectedSessionGeneration != SessionStore.sessionGeneration
            ) return

            // A null result shows the error text with a listener built with 0, unlike the 1 used
            // for thrown exceptions.
            if (facets == null) {
                container.setText(getErrorMessage(activity))
                container.setOnClickListener(
                    QuickBrowseClickListener(activity, mode, 0)
                )
                return
            }

            // Any mode other than "countries" falls through to genres. Countries drop blank ids
            // and the id "0", and each gets the globe icon, action type country and its id as
            // action value.
            val buttons = if (mode == "countries") {
                facets.countries
                    .filter { !it.id.isBlank() && it.id != "0" }
                    .map { country ->
                        HomeButton(country.id, country.title, "globe", "country", country.id, country.code)
                    }
            } else {
                // Genres keep only positive ids, which are turned into strings for the button id
                // and action value.
                facets.genres
                    .filter { it.id > 0 }
                    .map { genre ->
                        HomeButton(genre.id.toString(), genre.title, genre.icon, "genre", genre.id.toString(), genre.countryCode)
                    }
            }

            // An empty list after filtering shows no_data with no retry listener.
            if (buttons.isEmpty()) {
                container.setText(R.string.no_data)
                return
            }

            activity.showGrid(buttons, QuickBrowseClickHandler(activity, 1))
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not handled as a load failure.
            throw e
        } catch (_: Exception) {
            // The same check runs on failure, so an outdated request never replaces newer content
            // with an error.
            if (activity.isFinishing || activity.isDestroyed ||
                token != activity.loadToken ||
                expectedApiUrl != ServerConfigManager.getApiConfig().baseUrl() ||
                expectedSessionGeneration != SessionStore.sessionGeneration
            ) return

            container.setText(getErrorMessage(activity))
            container.setOnClickListener(QuickBrowseClickListener(activity, mode, 1))
        }
    }
}
