package org.brilalio.probe.events;

/**
 * An immutable key and value; two pairs are equal when both their keys and their values are.
 */
public class KeyValue<K, V> {

    private final K key;
    private final V value;

    public KeyValue(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means an instance of a subclass never equals a plain KeyValue.
        if (o == null || getClass() != o.getClass()) return false;
        KeyValue<?, ?> that = (KeyValue<?, ?>) o;
        return (key == null ? that.key == null : key.equals(that.key))
                && (value == null ? that.value == null : value.equals(that.value));
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, with null hashing as 0; key "a" and null value
        // give 31 * "a".hashCode().
        return 31 * (key == null ? 0 : key.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
