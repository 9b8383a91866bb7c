/*
 * Exposes one shared LoadingItem through INSTANCE for callers to reuse and compare by identity.
 */
package app.home.adapter;

/**
 * Singleton home item.
 */
public final class LoadingItem extends SearchItem {
    public static final LoadingItem INSTANCE = new LoadingItem();
}
