package com.lorsalor.j.image;

/**
 * A thumbnail cache that caches byte arrays, sized by the array length.
 *
 */
public class ByteLruCache extends android.support.v4.util.LruCache<String, byte[]> {

  public ByteLruCache(final int maxSize) {
    super(maxSize);
  }

  @Override
  protected int sizeOf(final String key, final byte[] value) {
    // Counting array length makes maxSize a byte budget.
    return value.length;
  }

  public byte[] getBytes(final String key) {
      // A null key returns null here, since LruCache.get throws on a null key.
      return key == null ? null : get(key);
  }
}
