/*
 * Stand-in for the support library's LruCache: the framework's, with the short names the app
 * also calls it by.
 */
package android.support.v4.util;

public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }

    /** get */
    public final V a(K key) {
        return get(key);
    }

    /** put */
    public final V a(K key, V value) {
        return put(key, value);
    }

    /** evictAll */
    public final void a() {
        evictAll();
    }
}
