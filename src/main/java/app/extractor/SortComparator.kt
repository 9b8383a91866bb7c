/*
 * Not kept (no file builds them): kinds 5, 6 and 14, RecyclerView's package-private prefetch-task and layout comparators (Z1.o_2, Z1.x_2, z.f_2).
 */
package app.extractor

import android.view.View
import app.ads.Cue
import app.ads.DelayTask
import app.ads.PlayerSlot
import app.companion.CompanionCampaign
import app.download.DownloadItem
import com.garvenix.orgs.data.model.ChannelDirectoryFilters
import androidx.core.view.ViewCompat

/**
 * One comparator class whose ordering is chosen by sortKey, with each branch casting both
 * arguments to its own type.
 */
class SortComparator(private val sortKey: Int) : kotlin.Comparator<Any?> {

    override fun compare(o: Any?, o1: Any?): Int {
        return when (sortKey) {
            0 -> {
                // Reads the first pattern match in each quality as an Int, or -1 if absent, with
                // the arguments swapped so larger numbers sort first.
                val num1 = Regex("").find((o1 as StreamSource).quality)?.value?.toIntOrNull() ?: -1
                val num2 = Regex("").find((o as StreamSource).quality)?.value?.toIntOrNull() ?: -1
                compareValues(num1, num2)
            }
            1 -> {
                val depth = ViewCompat.getZ(o as View)
                val otherDepth = ViewCompat.getZ(o1 as View)
                // Higher values sort first
                if (depth > otherDepth) -1 else if (depth < otherDepth) 1 else 0
            }
            // Natural ascending Long order, which the shared ASCENDING instance uses.
            2 -> (o as Long).compareTo(o1 as Long)
            3 -> compareValues((o as ChannelDirectoryFilters.Option).label, (o1 as ChannelDirectoryFilters.Option).label)
            // Swapped arguments put the larger createdAt first.
            4 -> compareValues((o1 as DownloadItem).createdAt, (o as DownloadItem).createdAt)
            // Descending integer order, so 3 sorts before 1.
            7 -> compareValues((o1 as Number).toInt(), (o as Number).toInt())
            8 -> (o as View).top - (o1 as View).top
            9 -> (o as Comparable<Any?>).compareTo(o1)
            // Arrays are ordered by their first element only.
            10 -> (o as IntArray)[0] - (o1 as IntArray)[0]
            // Kinds 11, 12 and 13 sort ascending by delay or trigger time.
            11 -> compareValues((o as PlayerSlot).delayMs, (o1 as PlayerSlot).delayMs)
            12 -> compareValues((o as DelayTask).delaySeconds, (o1 as DelayTask).delaySeconds)
            13 -> compareValues((o as Cue).triggerMs, (o1 as Cue).triggerMs)
            else -> compareValues((o1 as CompanionCampaign).priority, (o as CompanionCampaign).priority)
        }
    }

    companion object {
        val ASCENDING = SortComparator(2)
    }
}
