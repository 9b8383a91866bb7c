/*
 * Exposes one shared EmptyItem through INSTANCE for callers to reuse and compare by identity.
 */
package app.home.adapter;

/**
 * Singleton home item.
 */
public final class EmptyItem extends SearchItem {
    public static final EmptyItem INSTANCE = new EmptyItem();
}
