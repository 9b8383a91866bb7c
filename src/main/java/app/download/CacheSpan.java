/*
 * Immutable record pairing a span id with an enabled flag and a NetworkSnapshot.
 */
package app.download;

public final class CacheSpan {
    public final long id;
    public final boolean enabled;
    public final NetworkSnapshot network;

    public CacheSpan(long id, boolean enabled, NetworkSnapshot network) {
        this.id = id;
        this.enabled = enabled;
        this.network = network;
    }
}
