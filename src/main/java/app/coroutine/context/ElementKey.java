/*
 * Single shared Key2 instance; with no equals override, it matches only by identity.
 */
package app.coroutine.context;

// Singleton context key.
public final class ElementKey implements Key2 {

    public static final ElementKey INSTANCE = new ElementKey();
}
