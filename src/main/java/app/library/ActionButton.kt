/*
 * Pairs a button label with its target URL, printed as Btn.
 */
package app.library

data class ActionButton(val label: String, val url: String) {
    override fun toString(): String = "Btn(label=$label, url=$url)"
}
