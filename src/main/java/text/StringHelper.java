package text;

/** Text joining for the site screens' addresses. */
public final class StringHelper {
    private StringHelper() {
    }

    /** A builder that starts with the given text ("null" for null, as StringBuilder.append). */
    public static StringBuilder builder(String start) {
        return new StringBuilder().append(start);
    }
}
