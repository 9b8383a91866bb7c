package app.functional;

public final class SingleCharMatcher extends CharMatcher {
    public final char match;

    public SingleCharMatcher(char match) {
        this.match = match;
    }

    @Override
    public final boolean matches(char c) {
        return c == this.match;
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder("CharMatcher.is('");
        char[] escape = new char[6];
        char[] chars = escape;
        escape[0] = '\\';
        chars[1] = 'u';
        chars[2] = '\u0000';
        chars[3] = '\u0000';
        chars[4] = '\u0000';
        chars[5] = '\u0000';
        char c = this.match;
        // Write the four hex digits of the char, lowest digit last
        for (int i = 0; i < 4; i++) {
            chars[5 - i] = "0123456789ABCDEF".charAt(c & 15);
            c = (char) (c >> 4);
        }
        stringBuilder.append(String.copyValueOf(chars));
        stringBuilder.append("')");
        return stringBuilder.toString();
    }
}
