/*
 * Wraps a supplier so its value is computed once, on the first get, and cached for every later
 * call. The transient fields mean a deserialized copy calls the delegate again.
 */
package app.functional;

import java.io.Serializable;
import java.util.function.Supplier;

public final class MemoizingSupplier<T> implements Supplier<T>, Serializable {
    public final Supplier<T> delegate;
    public volatile transient boolean initialized;
    public transient T value;

    public MemoizingSupplier(Supplier<T> supplier) {
        this.delegate = supplier;
    }

    @Override
    public final T get() {
        // Double-checked locking: the volatile flag lets calls after initialization skip the lock,
        // and the second check inside keeps racing threads from both calling the delegate.
        if (!this.initialized) {
            synchronized (this) {
                if (!this.initialized) {
                    T t = this.delegate.get();
                    this.value = t;
                    // Written after value, so a thread that sees the flag true also sees the
                    // cached value.
                    this.initialized = true;
                    return t;
                }
            }
        }
        return this.value;
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("Suppliers.memoize(");
        Object obj = this.delegate;
        if (this.initialized) {
            StringBuilder description = new StringBuilder("<supplier that returned ");
            description.append(this.value);
            description.append(">");
            obj = description.toString();
        }
        sb.append(obj);
        sb.append(")");
        return sb.toString();
    }
}
