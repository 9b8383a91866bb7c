/*
 * Routes chip taps to the adapter: kind 0 opens see-all by label only when the chip has a key; any
 * other kind sends the category index to trending.
 */
package app.home.adapter

import app.ui2.Chip2

class ChipListener(
    val owner: HomeSectionAdapter,
    val kind: Int
) : (Int, Chip2) -> Unit {
    override fun invoke(categoryIndex: Int, chip: Chip2) {
        if (kind == 0) {
            if (chip.chipKey.isNotEmpty()) {
                owner.seeAllCallback(chip.chipLabel)
            }
        } else {
            owner.trendingCallback(categoryIndex)
        }
    }
}
