/*
 * Holds a pattern matching avc1 or avc3 codec strings, where group 1 captures two hex digits.
 */
package app.playback;

import kotlin.text.Regex;

public abstract class CodecPatterns {
    public static final Regex avcPattern;

    static {
        avcPattern = new Regex("avc[13]\\.([0-9a-fA-F]{2})[0-9a-fA-F]{4}");
    }
}
