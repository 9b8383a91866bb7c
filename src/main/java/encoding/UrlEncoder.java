package encoding;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding of a form or URL part: each character of encodeSet, each control character,
 * '%' (unless the input is already encoded) and, unless unicodeAllowed, each non-ASCII character
 * is written as %XX of its bytes in charset (UTF-8 when null); with plusIsSpace a space becomes
 * '+'. The last argument is a bit mask of the arguments left at their defaults: bit 0 pos (0),
 * bit 1 limit (the input's length), bit 3 alreadyEncoded, bit 4 strict, bit 5 plusIsSpace and
 * bit 6 unicodeAllowed (false), bit 7 charset (UTF-8).
 */
public final class UrlEncoder {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private UrlEncoder() {
    }

    public static String encode(String input, int pos, int limit, String encodeSet, boolean alreadyEncoded,
                                boolean strict, boolean plusIsSpace, boolean unicodeAllowed, Charset charset, int defaults) {
        if ((defaults & 1) != 0) {
            pos = 0;
        }
        if ((defaults & 2) != 0) {
            limit = input.length();
        }
        if ((defaults & 8) != 0) {
            alreadyEncoded = false;
        }
        if ((defaults & 32) != 0) {
            plusIsSpace = false;
        }
        if ((defaults & 64) != 0) {
            unicodeAllowed = false;
        }
        Charset cs = charset == null || (defaults & 128) != 0 ? StandardCharsets.UTF_8 : charset;
        StringBuilder out = new StringBuilder();
        for (int i = pos; i < limit; ) {
            int c = input.codePointAt(i);
            int n = Character.charCount(c);
            if (c == ' ' && plusIsSpace) {
                out.append('+');
            } else if (c == '+' && plusIsSpace && !alreadyEncoded) {
                out.append("%2B");
            } else if (c < 0x20 || c == 0x7f || (c >= 0x80 && !unicodeAllowed) || encodeSet.indexOf(c) >= 0
                    || (c == '%' && (!alreadyEncoded || (strict && !isEscape(input, i, limit))))) {
                for (byte b : input.substring(i, i + n).getBytes(cs)) {
                    out.append('%').append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
                }
            } else {
                out.appendCodePoint(c);
            }
            i += n;
        }
        return out.toString();
    }

    private static boolean isEscape(String s, int i, int limit) {
        return i + 2 < limit && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0;
    }
}
