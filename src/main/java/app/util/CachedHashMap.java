package app.util;

// A map that caches its hash code until it is modified.
public final class CachedHashMap<K, V> extends o.a_2<K, V> {
    public int cachedHash;
    @Override
    public V k(int index, V value) {
        cachedHash = 0;
        // values are stored right after their keys in the backing array
        int valueIndex = (index << 1) + 1;
        Object[] array = this.d;
        Object previous = array[valueIndex];
        array[valueIndex] = value;
        return (V) previous;
    }

    @Override
    public void clear() {
        cachedHash = 0;
        super.clear();
    }

    @Override
    public int hashCode() {
        // Zero means "not computed", so a map whose real hash is 0 recomputes on every call.
        if (cachedHash == 0) {
            cachedHash = super.hashCode();
        }
        return cachedHash;
    }

    @Override
    public void i(o.h_2<? extends K, ? extends V> map) {
        cachedHash = 0;
        super.i(map);
    }

    @Override
    public V j(int index) {
        cachedHash = 0;
        return super.j(index);
    }

    @Override
    public V put(K key, V value) {
        cachedHash = 0;
        return super.put(key, value);
    }
}
