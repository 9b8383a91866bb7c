/*
 * An immutable label and URL pair for one presentation button, compared by value so that
 * presentations holding equal buttons are equal too.
 */
package app.library

class ActionButton2(label: String, url: String) {
    @kotlin.jvm.JvmField
    val label: String

    @kotlin.jvm.JvmField
    val url: String

    init {
        this.label = label
        this.url = url
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ActionButton2) {
            return false
        }
        val s = other
        return this.label == s.label && this.url == s.url
    }

    /**
     * Hash is built from both fields, matching equals.
     */
    override fun hashCode(): Int {
        var result = label.hashCode()
        result = 31 * result + url.hashCode()
        return result
    }

    override fun toString(): String {
        return "Action(label=" + this.label + ", url=" + this.url + ")"
    }
}
