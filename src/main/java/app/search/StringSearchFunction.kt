/*
 * Finds the next delimiter in a character sequence and reports it as a pair of start index and
 * match length, or null when nothing more matches. The kind field picks the mode: 0 searches for
 * any of a set of characters, and any other value searches for any of a list of strings. The
 * caller gives the sequence and a start index on each call, so one instance can be reused to walk
 * through successive matches.
 */
package app.search

class StringSearchFunction(val delimiters: Any?, val ignoreCase: Boolean, val kind: Int) :
    Function2<CharSequence, Int, Pair<Int, Int>?> {

    override fun invoke(charSequence: CharSequence, i: Int): Pair<Int, Int>? {
        return when (kind) {
            0 -> {
                // Each char delimiter matches exactly one character, so the length is always 1;
                // for example, ",;" over "a;b" from 0 yields (1, 1).
                val indexOfAny = charSequence.indexOfAny(delimiters as CharArray, i, ignoreCase)
                if (indexOfAny < 0) null else Pair(indexOfAny, 1)
            }
            else -> {
                val collection = delimiters as List<String>
                var obj: Pair<Int, String>? = null
                // With one case-sensitive delimiter, a plain indexOf is enough and the scan below
                // is skipped.
                if (!ignoreCase && collection.size == 1) {
                    val str = collection.single()
                    val intVal = charSequence.indexOf(str, i)
                    obj = if (intVal < 0) null else Pair(intVal, str)
                } else {
                    // A negative start is clamped to 0, and the range runs up to length inclusive,
                    // so a delimiter can match at the very end.
                    var i2 = if (i < 0) 0 else i
                    val intRange = IntRange(i2, charSequence.length)
                    val stepInt1 = intRange.step
                    val stepInt = intRange.last
                    if (charSequence is String) {
                        // IntRange always has step 1, so this check reduces to start <= length; a
                        // start past the end leaves obj null.
                        if (stepInt1 > 0 && i2 <= stepInt || stepInt1 < 0 && stepInt <= i2) {
                            while (true) {
                                // The first delimiter in list order that matches at a position
                                // wins, so ["a", "ab"] over "abc" gives (0, 1), not (0, 2).
                                val t = collection.firstOrNull {
                                    it.regionMatches(0, charSequence, i2, it.length, ignoreCase)
                                }
                                if (t != null) {
                                    obj = Pair(i2, t)
                                    break
                                }
                                if (i2 == stepInt) {
                                    break
                                }
                                i2 += stepInt1
                            }
                        }
                    } else if (stepInt1 > 0 && i2 <= stepInt || stepInt1 < 0 && stepInt <= i2) {
                        while (true) {
                            val t = collection.firstOrNull {
                                it.regionMatches(0, charSequence, i2, it.length, ignoreCase)
                            }
                            if (t != null) {
                                obj = Pair(i2, t)
                                break
                            }
                            if (i2 == stepInt) {
                                break
                            }
                            i2 += stepInt1
                        }
                    }
                }
                // Reports the match as (index, matched length)
                if (obj != null) Pair(obj.first, obj.second.length) else null
            }
        }
    }
}
