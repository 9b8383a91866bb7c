/*
 * Records a home list scroll position by owner, adapter position, optional item key and top
 * offset.
 */
package app.home

data class HomeScrollAnchor(
    val owner: String,
    val position: Int,
    val key: String?,
    val top: Int,
) {
    // The names ScrollToSectionTask (kind 0) reads: the panel cache key, the section key and the top offset.
    @JvmField val cacheKey: String = owner
    @JvmField val sectionAnchor: String? = key
    @JvmField val offset: Int = top

    /**
     * Mixes owner, key, position and top with a multiplier of 31; a null key contributes 0.
     */
    override fun hashCode(): Int =
        ((owner.hashCode() * 31 + (key?.hashCode() ?: 0)) * 31 + position) * 31 + top

    override fun toString(): String =
        "HomeScrollAnchor(owner=$owner, key=$key, position=$position, top=$top)"
}
