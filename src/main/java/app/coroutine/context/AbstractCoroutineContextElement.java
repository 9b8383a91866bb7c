/*
 * Base for a context node holding one element. getKey returns the stored key, and fold applies the
 * operation once to this element. get, minusKey and plus go to static l_2 helpers with this as
 * receiver. Subclasses may override get and minusKey, while fold, plus and getKey are final.
 */
package app.coroutine.context;

import E7.p_2;

import d8.l_2;

/**
 * Context element that stores its key and delegates the combinators to shared helpers.
 */
public abstract class AbstractCoroutineContextElement implements Element2 {

    public final Key2 key;

    public AbstractCoroutineContextElement(Key2 key) {
        this.key = key;
    }

    @Override
    public final Key2 getKey() {
        return key;
    }

    @Override
    public CoroutineContextNode minusKey(Key2 other) {
        return l_2.F(this, other);
    }

    @Override
    public Element2 get(Key2 other) {
        return l_2.B(this, other);
    }

    @Override
    public final Object fold(Object initial, p_2 operation) {
        return operation.invoke(initial, this);
    }

    @Override
    public final CoroutineContextNode plus(CoroutineContextNode other) {
        return l_2.I(this, other);
    }
}
