/*
 * A quality option with its selected flag and the action that picks it. Equality and the hash also
 * cover the choose lambda, so two choices match only when they share the same lambda.
 */
package app.ui2

class Choice(val quality: String, val selected: Boolean, val choose: () -> Unit) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Choice) return false
        val otherQuality = other.quality
        if (quality != otherQuality) return false
        if (selected != other.selected) return false
        // The lambdas are compared by equals, which for ordinary lambdas means the same instance.
        if (choose != other.choose) return false
        return true
    }

    override fun hashCode(): Int {
        // This follows the data-class hash scheme, with 1231 for true and 1237 for false as in
        // Boolean.hashCode. For example, with selected false the hash is (quality.hashCode() * 31
        // + 1237) * 31 + choose.hashCode().
        val i = (quality.hashCode() * 31 + (if (selected) 1231 else 1237)) * 31
        return choose.hashCode() + i
    }

    override fun toString(): String {
        return "Choice(quality=" + quality + ", selected=" + selected + ", choose=" + choose + ")"
    }
}
