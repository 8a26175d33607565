/*
 * An abstract pair with a fixed key; subclasses decide what getValue returns, and toString prints
 * the pair as key=value.
 */
package app.util.pair;

public abstract class KeyValuePair<K, V> {
    private K key;
    private V value;

    protected KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    abstract public V getValue();

    @Override
    public String toString() {
        return getKey() + "=" + getValue();
    }
}
