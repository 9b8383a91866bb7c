/*
 * The text of a laid-out label with its line spacing and gravity. ViewHelper.stripSizeSpans
 * resets spacing and gravity to their unset values and drops the size spans from the text.
 */
package app.text

class TextLayoutParams(var text: CharSequence) {
    var lineSpacing: Float = 0f
    var gravity: Int = 0
}
