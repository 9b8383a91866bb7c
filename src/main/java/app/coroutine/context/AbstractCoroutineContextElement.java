/*
 * Base for a context node holding one element. getKey returns the stored key, and fold applies the
 * operation once to this element. get and minusKey match the key by identity, and plus merges
 * through ContextFold.COMBINE. Subclasses may override get and minusKey, while fold, plus and getKey are final.
 */
package app.coroutine.context;

import kotlin.jvm.functions.Function2;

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
        return key == other ? EmptyContext.INSTANCE : this;
    }

    @Override
    public Element2 get(Key2 other) {
        return key == other ? this : null;
    }

    @Override
    public final <R> R fold(R initial, Function2<? super R, ? super Element2, ? extends R> operation) {
        return operation.invoke(initial, this);
    }

    @Override
    public final CoroutineContextNode plus(CoroutineContextNode other) {
        return other == EmptyContext.INSTANCE ? this : other.fold((CoroutineContextNode) this, ContextFold.Companion.getCOMBINE());
    }
}
