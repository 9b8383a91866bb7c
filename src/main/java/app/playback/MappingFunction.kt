/*
 * Provides one function object whose behaviour is chosen by its code. Each branch casts the
 * argument to the type it expects, so a mismatched argument throws ClassCastException. Codes 0, 2
 * and 14 only perform the cast and return Unit.
 */
package app.playback

import com.garvenix.orgs.data.model.Actor

class MappingFunction(private val arity: Int) : Function1<Any?, Any?> {

    override fun invoke(arg: Any?): Any? = when (arity) {
        0 -> { arg as Actor; Unit }
        // The byte is masked to 0..255 before formatting. %02x on a Byte already uses the byte's
        // width, so this and the unmasked branches both turn -1 into "ff".
        1 -> { val b = arg as Byte; String.format("%02x", b.toInt() and 0xff) }
        2 -> { arg as Boolean; Unit }
        3 -> { val b = arg as Byte; String.format("%02x", b) }
        // "discovery_v1_home" passes, while "discovery_v1_home_at" and "Discovery_v1_home" do not.
        4 -> { val k = arg as String; k.startsWith("discovery_v1_", ignoreCase = false) && !k.endsWith("_at", ignoreCase = false) }
        5 -> { val b = arg as Byte; String.format("%02x", b) }
        6 -> { val b = arg as Byte; String.format("%02x", b) }
        7 -> { val b = arg as Byte; String.format("%02x", b) }
        8 -> {
            @Suppress("UNCHECKED_CAST")
            val entry = arg as Map.Entry<Any?, Any?>
            val k = entry.key as String
            val v = entry.value
            // The value must equal the String "1", so an Integer 1 does not match.
            k.startsWith("bell_", ignoreCase = false) && v == "1"
        }
        9 -> {
            @Suppress("UNCHECKED_CAST")
            val entry = arg as Map.Entry<Any?, Any?>
            val k = entry.key as String
            // "bell_42" becomes "42".
            k.removePrefix("bell_")
        }
        // Accepts non-blank strings of at most 190 characters.
        10 -> { val u = arg as String; u.isNotBlank() && u.length <= 190 }
        11 -> { val b = arg as Byte; String.format("%02x", b) }
        12 -> { val b = arg as Byte; String.format("%02x", b) }
        // Returns the cause, which may be null.
        13 -> { val s = arg as Throwable; s.cause }
        14 -> { arg as Exception; Unit }
        else -> run {
            @Suppress("UNCHECKED_CAST")
            val entry = arg as Map.Entry<Any?, Any?>

// & is replaced first so the entities added afterwards are not escaped again: key k with value a<b
// gives <k>a&lt;b</k>.
val safeValue = (entry.value as String)
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&apos;")
"<${entry.key}>$safeValue</${entry.key}>"
        }
    }
}
