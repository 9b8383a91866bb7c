/*
 * Value type for a choice row with a title and a subtitle. Both must be non-null, because equals
 * and hashCode call methods on them directly.
 */
package app.download2;


public final class Row {
    public final String title;
    public final String subtitle;

    public Row(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Row)) {
            return false;
        }
        Row other = (Row) obj;
        String title = this.title;
        String otherTitle = other.title;
        if (title.equals(otherTitle)) {
            String subtitle = this.subtitle;
            String otherSubtitle = other.subtitle;
            if (subtitle.equals(otherSubtitle)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int titleHash = this.title.hashCode();
        int subtitleHash = this.subtitle.hashCode();
        // 1231, the hash of Boolean true, is folded in as a fixed third field to match the
        // quality=true text in toString. For example, title and subtitle hashes of 1 and 2 give (2
        // + 31) * 31 + 1231 = 2254.
        return (subtitleHash + (titleHash * 31)) * 31 + 1231;
    }

    @Override
    public final String toString() {
        // The closing text passed here always states quality=true, whatever the row holds.
        return new StringBuilder("Row(title=").append(this.title).append(", subtitle=").append(this.subtitle).append(", quality=true)").toString();
    }
}
