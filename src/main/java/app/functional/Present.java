/*
 * Optional that always holds a value: get returns the stored reference, and equality, hashing and
 * toString all follow that reference.
 */
package app.functional;

public final class Present<T> extends Optional<T> {
    public final T reference;

    public Present(T t) {
        this.reference = t;
    }

    @Override
    public final T get() {
        return this.reference;
    }

    @Override
    public final boolean isPresent() {
        return true;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (!(obj instanceof Present)) {
            return false;
        }
        Present present = (Present) obj;
        // Compares the two stored references with equals, so two instances holding equal values
        // are equal even when they are distinct objects.
        return this.reference.equals(present.reference);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return this.reference.hashCode() + 1502476572;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Optional.of(" + this.reference + ")";
    }
}
