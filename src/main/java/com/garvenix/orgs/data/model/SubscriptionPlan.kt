/*
 * Describes one subscription offer with every field defaulted, and derives display text from it:
 * currencyName and periodText are looked up through LocalizedStrings, and priceText builds on
 * currencyName.
 */
package com.garvenix.orgs.data.model

import com.garvenix.orgs.R
import app.library.LocalizedStrings
import java.util.Locale

data class SubscriptionPlan(
    val id: String = "",
    val name: String = "",
    val name_en: String = "",
    val tagline: String = "",
    val price: Double = 0.0,
    val currency: String = "USD",
    val days: Int = 30,
    val max_devices: Int = 1,
    val ads_off: Boolean = false,
    val badge_level: Int = 0,
    val badge_color: String = "",
    val badge_label: String = "",
    val perks: List<String> = emptyList(),
    val featured: Boolean = false,
) {
    /**
     * Matching ignores case, so "egp" resolves too, and any other code is returned unchanged.
     */
    val currencyName: String
        get() = when (currency.uppercase()) {
            "USD" -> LocalizedStrings.getString(R.string.currency_usd)
            "EGP" -> LocalizedStrings.getString(R.string.currency_egp)
            "EUR" -> LocalizedStrings.getString(R.string.currency_eur)
            else -> currency
        }

    /**
     * Lifetime text needs both this id and zero days; zero days with another id falls through to
     * the days format, as do 90 days.
     */
    val periodText: String
        get() = if (id == "lifetime" && days == 0) {
            LocalizedStrings.getString(R.string.plan_lifetime)
        } else if (days == 30) {
            LocalizedStrings.getString(R.string.plan_monthly)
        } else {
            LocalizedStrings.getString(R.string.plan_days_format, days)
        }

    val priceText: String
        get() {
            // Whole prices are shown without decimals
            val priceStr = if (price == price.toLong().toDouble()) {
                price.toLong().toString()
            } else {
                // Locale.US forces a dot separator, so 9.5 becomes "9.50".
                String.format(Locale.US, "%.2f", price)
            }
            return priceStr + "\$ " + currencyName
        }
}
