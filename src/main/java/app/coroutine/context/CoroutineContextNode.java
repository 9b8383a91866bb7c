/*
 * Context operations: look up by key, fold over elements, combine two contexts and drop a key.
 */
package app.coroutine.context;

import kotlin.jvm.functions.Function2;

public interface CoroutineContextNode {

    Element2 get(Key2 key);

    <R> R fold(R initial, Function2<? super R, ? super Element2, ? extends R> operation);

    CoroutineContextNode plus(CoroutineContextNode context);

    CoroutineContextNode minusKey(Key2 key);
}
