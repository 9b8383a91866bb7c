/*
 * Map whose entries live in the ExpiryPolicy storage it extends. That storage provides the count
 * J, key and value by index through g and k, and removal by index through i. Key, value and entry
 * views are created on first request and then cached, so repeated calls return the same live view.
 * The bulk key helpers serve KeySetView.
 */
package app.collections;

import com.google.android.gms.internal.measurement.N2_2;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ArrayMap extends ExpiryPolicy implements Map {
    /**
     * Null until entrySet is first called, then reused for the life of the map; the other two
     * views follow the same rule.
     */
    public N2_2 entrySetView;
    public KeySetView keySetView;
    public ValuesView valuesView;

    public ArrayMap() {
        super(0);
    }

    @Override
    public final Set entrySet() {
        N2_2 entrySetView = this.entrySetView;
        if (entrySetView == null) {
            entrySetView = new N2_2(this);
            this.entrySetView = entrySetView;
        }
        return entrySetView;
    }

    @Override
    public final Set keySet() {
        KeySetView keySetView = this.keySetView;
        if (keySetView == null) {
            keySetView = new KeySetView(this);
            this.keySetView = keySetView;
        }
        return keySetView;
    }

    public final boolean containsAllKeys(Collection collection) {
        for (Object key : collection) {
            // Each key is checked through the inherited lookup; the first missing key returns
            // false, and an empty collection returns true.
            if (!super.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    public final boolean removeAllKeys(Collection collection) {
        int i = this.J;
        for (Object key : collection) {
            super.remove(key);
        }
        // True when at least one key was removed; keys that are absent or repeated change nothing.
        return i != this.J;
    }

    @Override
    public final void putAll(Map map) {
        int size = map.size();
        // c is given J plus the incoming size before any insert; duplicate keys make the real
        // final count smaller than this.
        c(this.J + size);
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final Collection values() {
        ValuesView valuesView = this.valuesView;
        if (valuesView == null) {
            valuesView = new ValuesView(this);
            this.valuesView = valuesView;
        }
        return valuesView;
    }

    public ArrayMap(int i) {
        super(i);
    }

    public ArrayMap(ExpiryPolicy expiryPolicy) {
        super(expiryPolicy);
    }
}
