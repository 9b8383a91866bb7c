/*
 * Writes a picked id into the shared Selection as country or category, then reloads channels. It
 * is ignored once the fragment's binding is null.
 */
package app.channelfilter

class SelectionCallback(
    val fragment: ChannelDirectoryFragment,
    val isCountry: Boolean,
    val selection: FilterSelection
) : (Any?) -> Any? {
    override fun invoke(any: Any?): Any? {
        val id = any as String
        if (fragment.binding != null) {
            if (isCountry) selection.country = id
            else selection.category = id
            fragment.reloadChannels(false)
        }
        return Unit
    }
}
