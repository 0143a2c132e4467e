/*
 * Keeps decoded bitmaps keyed by ImageIdentifier behind soft references, so the garbage collector
 * may reclaim them when memory runs low. Lookups treat a cleared reference as a miss and drop its
 * entry. putBitmap keeps a live bitmap instead of replacing it. Every method locks this object as
 * well as the synchronized map.
 */
package unnamed;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class ImageCache {
    @SuppressWarnings("unused")
    public static final String LOG_TAG = "ImageCacher";

    /**
     * Values can be cleared by the collector at any time, so a stored bitmap can later come back
     * as null from lookupBitmap.
     */
    private final Map<ImageIdentifier, SoftReference<Bitmap>> cache;

    {
        cache = Collections.synchronizedMap(new HashMap<ImageIdentifier, SoftReference<Bitmap>>());
    }

    public synchronized Bitmap getBitmap(ImageRequest request) {
        return lookupBitmap(request.identifier);
    }

    public synchronized void clear() {
        cache.clear();
    }

    public synchronized void putBitmap(ImageIdentifier key, Bitmap bitmap) {
        // A second bitmap for the same key is ignored while the first is still reachable. Only an
        // empty or cleared entry is replaced.
        if (cache.containsKey(key)) {
            if ((cache.get(key) == null) || (cache.get(key).get() == null)) {
                cache.remove(key);
                cache.put(key, new SoftReference<Bitmap>(bitmap));
            }
        } else {
            cache.put(key, new SoftReference<Bitmap>(bitmap));
        }
    }

    public synchronized void putRequestBitmap(ImageRequest request, Bitmap bitmap) {
        putBitmap(request.identifier, bitmap);
    }

    public synchronized boolean containsBitmap(ImageIdentifier identifier) {
        if (cache.containsKey(identifier)) {
            SoftReference<Bitmap> m = cache.get(identifier);
            if (m != null && m.get() != null) {
                return true;
            }
            cache.remove(identifier);
        }
        return false;
    }

    public synchronized Bitmap lookupBitmap(ImageIdentifier identifier) {
        if (cache.containsKey(identifier)) {
            SoftReference<Bitmap> m = cache.get(identifier);
            if (m != null && m.get() != null) {
                return m.get();
            }
            cache.remove(identifier);
        }
        return null;
    }

    public synchronized void purgeCollected() {
        // iter.remove deletes the entry from the backing map. Holding this object's lock keeps the
        // other methods of this class out during the walk.
        Iterator<ImageIdentifier> iter = cache.keySet().iterator();
        while (iter.hasNext()) {
            ImageIdentifier key = iter.next();
            SoftReference<Bitmap> ref = cache.get(key);
            if (ref == null || ref.get() == null) {
                iter.remove();
            }
        }
    }
}
