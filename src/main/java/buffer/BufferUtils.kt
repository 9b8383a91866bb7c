/*
 * Extensions for line reading and trie-based option selection on a segmented byte buffer. The
 * select walk follows the buffer's chain of segments and treats arriving back at the head segment
 * as the end of data.
 */
package buffer

import i8.g_2
import i8.q_2
import i8.u_2

/**
 * Lowercase ASCII digits indexed by nibble value, so index 10 gives 'a'.
 */
val HEX_DIGIT_BYTES =
  "0123456789abcdef".toByteArray()

/**
 * Reads the [newline] bytes before the line feed at that index as UTF-8, dropping a preceding
 * carriage return, and skips the LF or CRLF delimiter.
 */
fun g_2.readLine(newline: Long): String {
  // A newline index of zero is an empty line, so no byte before it is inspected.
  if (newline > 0L && e(newline - 1) == '\r'.code.toByte()) {
    // With newline 5 and a CR at index 4, four bytes form the text and two are skipped. Without
    // the CR it is five and one.
    val result = x(newline - 1, Charsets.UTF_8)
    C(2L)
    return result
  }
  val result = x(newline, Charsets.UTF_8)
  C(1L)
  return result
}

/**
 * Matches the bytes at the head of this buffer against the trie of [options] without consuming
 * them.
 *
 * Returns the index of the matched option, the last option matched as a prefix (or `-1`) on a
 * mismatch, or `-2` if [selectTruncated] is set and the buffer ends before the match completes.
 */
fun g_2.select(
  options: q_2,
  selectTruncated: Boolean,
): Int {
  // An empty buffer cannot match anything.
  val head = H ?: return if (selectTruncated) -2 else -1

  var targetSegment: u_2? = head
  var data = head.a
  var pos = head.b
  var limit = head.c

  val b = options.I

  var triePos = 0
  var bestMatch = -1L

  trie@ while (true) {
    // Each node begins with a header and an option index, where -1 means no option ends at this
    // node.
    val common = b[triePos++]
    val next = b[triePos++]
    // bestMatch keeps the deepest option ending along the matched path, and it is returned on a
    // mismatch.
    if (next != -1) bestMatch = next.toLong()

    if (targetSegment == null) break

    val nextStep: Int
    if (common < 0) {
      // Compare a non-full row.
      val mix = -common + triePos

      while (true) {
        val c = data[pos++].toInt() and 0xff
        if (c != b[triePos++]) return bestMatch.toInt()
        val exhausted = triePos == mix

        // We need to advance to the next segment if this is the last byte in the segment.
        if (pos == limit) {
          targetSegment = targetSegment!!.f!!
          pos = targetSegment.b
          data = targetSegment.a
          limit = targetSegment.c
          // Wrapping back to head means the data is used up. That counts as truncated mid-run, or
          // as the end of data when the run completed exactly.
          if (targetSegment === head) {
            if (!exhausted) break@trie // Truncated.
            targetSegment = null // The buffer ends here.
          }
        }

        if (exhausted) {
          nextStep = b[triePos]
          break
        }
      }
    } else {
      // Compare a full row.
      val c = data[pos++].toInt() and 0xff
      // A non-negative header n lists n candidate bytes followed by n steps. For example, with n =
      // 2 and c equal to b[3], nextStep is b[5].
      val max = triePos + common

      while (true) {
        if (triePos == max) return bestMatch.toInt()
        if (c != b[triePos]) {
          triePos++
          continue
        }

        // Match exact value. We need to advance to the next segment if this is the last byte in the segment.
        nextStep = b[triePos + common]
        if (pos == limit) {
          targetSegment = targetSegment!!.f!!
          pos = targetSegment.b
          data = targetSegment.a
          limit = targetSegment.c
          if (targetSegment === head) {
            targetSegment = null
          }
        }

        break
      }
    }

    // A non-negative step is the selected index; a negative one points to the next trie node.
    if (nextStep >= 0) return nextStep

    triePos = -nextStep
  }

  // Reached when the data ended: -2 if truncation is reported, otherwise the best prefix match.
  return if (selectTruncated) -2 else bestMatch.toInt()
}
