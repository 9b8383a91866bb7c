/*
 * Supplier that always returns the single instance it was built with; equality, hashing and
 * toString all depend on that instance.
 */
package app.functional;

import java.io.Serializable;
import java.util.function.Supplier;
import java.util.Arrays;
import app.catalog.ChipColorResolver;

public final class InstanceSupplier<T> implements Supplier<T>, Serializable {
    public final T instance;

    public InstanceSupplier(T t) {
        this.instance = t;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj instanceof InstanceSupplier) {
            InstanceSupplier instanceSupplier = (InstanceSupplier) obj;
            // Delegates the comparison of the two instances to ChipColorResolver.equal.
            return ChipColorResolver.equal(this.instance, instanceSupplier.instance);
        }
        return false;
    }

    @Override
    public final T get() {
        return this.instance;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Hashes a one-element array, so a null instance hashes to 31 without error.
        return Arrays.hashCode(new Object[]{this.instance});
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Suppliers.ofInstance(" + this.instance + ")";
    }
}
