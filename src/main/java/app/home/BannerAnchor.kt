/*
 * A home item keyed only by its banner key, which alone decides equality.
 */
package app.home

internal data class BannerAnchor(val key: String) : HomeItem() {
    override fun toString(): String = "Banner(key=$key)"
}
