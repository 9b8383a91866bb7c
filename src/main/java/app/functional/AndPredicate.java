/*
 * Combines a list of predicates into one that holds only when every component holds, testing them
 * in list order. Equality and hash code follow the component list, so two instances built from
 * equal lists are equal, and toString prints each component separated by commas.
 */
package app.functional;

import java.io.Serializable;
import java.util.List;

public final class AndPredicate<T> implements Predicate<T>, Serializable {
    public final List<? extends Predicate<? super T>> components;

    public AndPredicate(List<? extends Predicate<? super T>> list) {
        this.components = list;
    }

    @Override
    public final boolean apply(T t) {
        int i = 0;
        while (true) {
            List<? extends Predicate<? super T>> list = this.components;
            // An empty component list makes the loop end at once, so apply returns true for any
            // input.
            if (i >= list.size()) {
                return true;
            }
            // Stops at the first component that returns false, so later predicates are never
            // called.
            if (!((Predicate) list.get(i)).apply(t)) {
                return false;
            }
            i++;
        }
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (!(obj instanceof AndPredicate)) {
            return false;
        }
        AndPredicate andPredicate = (AndPredicate) obj;
        return this.components.equals(andPredicate.components);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Adds a fixed constant to the list's hash, so equal lists still give equal hashes.
        return this.components.hashCode() + 306654252;
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("Predicates.and(");
        boolean first = true;
        for (Object obj : this.components) {
            if (!first) {
                sb.append(',');
            }
            sb.append(obj);
            first = false;
        }
        sb.append(')');
        return sb.toString();
    }
}
