package buffer

import i8.w_2

/**
 * Lowercase hex digits indexed by nibble value.
 */
val HEX_DIGITS = charArrayOf(
  '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
)

/** Returns the hex digit value for the indicated character. */
fun hexDigitToInt(c: Char) =
  when (c) {
    in '0'..'9' -> c - '0'
    in 'a'..'f' -> c - 'a' + 10
    in 'A'..'F' -> c - 'A' + 10
    else -> throw IllegalArgumentException("Unexpected hex digit: $c")
  }

/** Binary-searches the offsets in [M] for [pos] + 1 and returns the matching or insertion index. */
fun w_2.segmentIndexOf(pos: Int): Int {
  // Searching for pos + 1 makes an exact entry return its own index.
  val key = pos + 1

  var min = 0
  // The upper bound comes from L's size, so M is read only at indices below L.size.
  var max = L.size - 1
  while (min <= max) {
    // ushr keeps the midpoint correct even if min + max overflows Int.
    val mid = (min + max) ushr 1
    when {
      M[mid] < key -> min = mid + 1
      M[mid] > key -> max = mid - 1
      else -> return mid
    }
  }
  // With entries 3, 7, 10 and pos 4, key 5 ends the search with min 1.
  return min
}
