/*
 * A value type for a titled group of choices with a primary flag. Equality and hashing use all
 * three fields, so providers with the same title but different choice lists are not equal.
 */
package app.ui2;

import java.util.ArrayList;

public final class Provider {
    public final ArrayList choices;
    public final boolean primary;
    public final String title;

    public Provider(String str, ArrayList arrayList, boolean z) {
        this.title = str;
        this.primary = z;
        this.choices = arrayList;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Provider)) {
            return false;
        }
        Provider provider = (Provider) other;
        // choices is compared with ArrayList.equals, which checks element by element in order. The
        // same choices in a different order make two providers unequal.
        return this.title.equals(provider.title) && this.primary == provider.primary && this.choices.equals(provider.choices);
    }

    public final int hashCode() {
        // The hash is (title.hashCode()*31 + p)*31 + choices.hashCode(), where p is 1231 when
        // primary is true and 1237 otherwise.
        return this.choices.hashCode() + (((this.title.hashCode() * 31) + (this.primary ? 1231 : 1237)) * 31);
    }

    public final String toString() {
        return "Provider(title=" + this.title + ", primary=" + this.primary + ", choices=" + this.choices + ")";
    }
}
