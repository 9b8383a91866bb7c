/*
 * Caches a delegate supplier's result on the first get, then replaces the delegate with a shared
 * sentinel, so the sentinel itself marks the value as ready.
 */
package app.functional;

import common.UninitializedSentinel;

public final class LazySupplier<T> implements Supplier<T> {
    public volatile Supplier<T> delegate;
    public Object value;
    // Replaces the delegate once its value has been cached
    public static final UninitializedSentinel UNINITIALIZED = new UninitializedSentinel(3);

    @Override
    public final T get() {
        Supplier<T> current = this.delegate;
        Supplier sentinel = UNINITIALIZED;
        // Reads the volatile delegate once; after caching it is the sentinel, so the stored value
        // is returned without locking.
        if (current != sentinel) {
            synchronized (this) {
                // Rechecked under the lock, so only one thread ever calls the delegate.
                if (this.delegate != sentinel) {
                    T t = this.delegate.get();
                    this.value = t;
                    // Set after value, so readers that see the sentinel also see the value; it
                    // also drops the reference to the original delegate.
                    this.delegate = sentinel;
                    return t;
                }
            }
        }
        return (T) this.value;
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("Suppliers.memoize(");
        Object obj = this.delegate;
        if (obj == UNINITIALIZED) {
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
