/*
 * Context operations: look up by key, fold over elements, combine two contexts and drop a key.
 */
package app.coroutine.context;

import E7.p_2;

public interface CoroutineContextNode {

    Element2 get(Key2 key);

    Object fold(Object initial, p_2 operation);

    CoroutineContextNode plus(CoroutineContextNode context);

    CoroutineContextNode minusKey(Key2 key);
}
