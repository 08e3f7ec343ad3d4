/*
 * Stand-in for the card library (cardslib), which no registry here serves: the memory cache of
 * thumbnail bitmaps.
 */
package it.gmariotti.cardslib.library.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

public class CacheUtil {
    private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    public static LruCache<String, Bitmap> getMemoryCache() {
        return sMemoryCache;
    }
}
