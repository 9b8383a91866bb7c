/*
 * Texts for the answers of the points screen's earning-eligibility check.
 */
package messages

import android.content.Context
import com.garvenix.orgs.R

object EligibilityMessages {
    /** The eligibility check could not be made (the call failed). */
    fun unavailable(context: Context): String = context.getString(R.string.points_eligibility_unavailable)
}
