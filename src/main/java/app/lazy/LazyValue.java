/*
 * Forwards each get() to the current delegate; the statics hold shared NOOP and UNINITIALIZED
 * instances.
 */
package app.lazy;

import app.handler.ComponentFactory;

import inject.ValueProvider;

public final class LazyValue implements ValueProvider {
    public static final IntConstant NOOP;
    public static final ComponentFactory UNINITIALIZED;

    /**
     * Volatile, so a delegate set on one thread is visible to get() on other threads.
     */
    public volatile ValueProvider delegate;

    public ComponentFactory initializer;

    static {
        ComponentFactory holder = new ComponentFactory(11);
        UNINITIALIZED = holder;
        NOOP = new IntConstant(1);
    }


    // Delegates to the current provider.
    @Override
    public Object get() {
        return delegate.get();
    }
}
