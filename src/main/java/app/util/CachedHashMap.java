/*
 * ArrayMap that remembers its hash code and clears the remembered value on put, putAll,
 * setValueAt, removeAt and clear.
 */
package app.util;

// A map that caches its hash code until it is modified.
public final class CachedHashMap<K, V> extends androidx.collection.ArrayMap<K, V> {
    /**
     * Zero means not yet computed, so a map whose real hash is 0, such as an empty one, recomputes
     * on every hashCode call.
     */
    public int cachedHash;
    @Override
    public V setValueAt(int index, V value) {
        cachedHash = 0;
        return super.setValueAt(index, value);
    }

    @Override
    public void clear() {
        cachedHash = 0;
        super.clear();
    }

    @Override
    public int hashCode() {
        if (cachedHash == 0) {
            cachedHash = super.hashCode();
        }
        return cachedHash;
    }

    @Override
    public void putAll(androidx.collection.SimpleArrayMap<? extends K, ? extends V> map) {
        cachedHash = 0;
        super.putAll(map);
    }

    @Override
    public V removeAt(int index) {
        cachedHash = 0;
        return super.removeAt(index);
    }

    @Override
    public V put(K key, V value) {
        cachedHash = 0;
        return super.put(key, value);
    }
}
