/*
 * Exposes one shared EmptyItem through INSTANCE for callers to reuse and compare by identity.
 */
package app.home.adapter;

/**
 * Singleton home item.
 */
public final class EmptyItem extends HomeItem {
    public static final EmptyItem INSTANCE = new EmptyItem();
}
