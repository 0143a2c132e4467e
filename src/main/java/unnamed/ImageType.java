/*
 * Describes how a downloaded bitmap is reshaped before caching, and builds those descriptions from
 * integer type codes. createTransform maps its codes to a TransformedType that carries size
 * limits, config, resize mode and an aspect flag. Its transform passes these to
 * ImageUtil.resizeBitmap. ImageIdentifier hashes and compares the type, so two TransformedType
 * objects with equal parameters name the same cache entry, and repeated createTransform calls with
 * one code still hit the cache. createSizedTransform builds overlay transforms for two other codes
 * instead.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

public abstract class ImageType {
    public static final int TYPE_ZERO   = 0;
    public static final int TYPE_ONE    = 1;
    public static final int TYPE_TWO    = 2;
    public static final int TYPE_THREE  = 3;
    public static final int TYPE_FOUR   = 4;
    public static final int TYPE_FIVE   = 5;
    public static final int TYPE_SIX    = 6;
    public static final int TYPE_SEVEN  = 7;
    public static final int TYPE_EIGHT  = 8;

    public static final int TYPE_TWO_THOUSAND_ONE = 2001;

    public abstract Bitmap transform(Context context, Bitmap rawBitmap);

    public static ImageType createTransform(Context context, int type) {
        ImageType result;
        // Density is used only for TYPE_SEVEN, where 18 is scaled to pixels: a density of 2.0
        // gives 36 by 36.
        float screenScaleFactor = context.getResources().getDisplayMetrics().density;
        switch (type) {
        // TYPE_ZERO and TYPE_TWO_THOUSAND_ONE build equal parameter sets, so for the same URL they
        // share one cache entry and one download.
        case TYPE_ZERO:
            result = new TransformedType(0, 0, 0, 0,
                    Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_NONE, true);
            break;
        case TYPE_THREE:
            result = new TransformedType(0, 0, 20, 20,
                    Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_FIT_EXACT, true);
            break;
        case TYPE_FOUR:
            result = new TransformedType(0, 0, 72, 72,
                    Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_FIT_EXACT, true);
            break;
        // Equal to the TYPE_FOUR parameters, so the two codes share cache entries for the same
        // URL.
        case TYPE_FIVE:
            result = new TransformedType(0, 0, 72, 72,
                    Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_FIT_EXACT, true);
            break;
        case TYPE_SIX:
            // getDimension returns pixels for the current display, and the cast drops any
            // fraction.
            int size = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
            result = new TransformedType(0, 0, size, size,
                    Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_FIT_MAX, true);
            break;
        case TYPE_SEVEN:
            int size1 = (int) (18 * screenScaleFactor);
            result = new TransformedType(0, 0, size1, size1,
                    Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_FIT_MAX, true);
            break;
        // Equal to the TYPE_SIX parameters, so the two codes share cache entries for the same URL.
        case TYPE_EIGHT:
            int size8 = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
            result = new TransformedType(0, 0, size8, size8,
                    Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_FIT_MAX, true);
            break;
        case TYPE_TWO_THOUSAND_ONE:
            result = new TransformedType(0, 0, 0, 0,
                    Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_NONE, true);
            break;
        // TYPE_ONE and TYPE_TWO also land here. Only createSizedTransform accepts them.
        default:
            throw new IllegalArgumentException("The Argument 'type' has to be one of the TYPE_* Statics");
        }

        return result;
    }

    /**
     * Accepts only TYPE_ONE and TYPE_TWO. They differ only in the boolean passed to
     * OverlayTransformation, and cropId is passed through unchanged.
     */
    public static ImageType createSizedTransform(Context context, int type, int cropId) {
        ImageType result;
        switch (type) {
        case TYPE_ONE:
            result = new OverlayTransformation(false, cropId);
            break;
        case TYPE_TWO:
            result = new OverlayTransformation(true, cropId);
            break;
        default:
            throw new IllegalArgumentException("The Argument 'type' has to be one of the TYPE_* Statics");
        }

        return result;
    }

    public static class TransformedType extends ImageType {
        private final int minWidth;
        private final int minHeight;
        private final int maxWidth;
        private final int maxHeight;
        private final int mode;
        private final boolean keepAspect;
        private final Bitmap.Config config;
        private final int cachedHash;

        public TransformedType(int minWidth, int minHeight, int maxWidth, int maxHeight,
                Bitmap.Config config, int mode, boolean keepAspect) {
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;

            this.config = config;
            this.mode = mode;

            this.keepAspect = keepAspect;

            // Every field feeds the hash, and equality compares the fields themselves.
            int hash = HashUtil.SEED;
            hash = HashUtil.hashInt(hash, this.minWidth);
            hash = HashUtil.hashInt(hash, this.minHeight);
            hash = HashUtil.hashInt(hash, this.maxWidth);
            hash = HashUtil.hashInt(hash, this.maxHeight);
            hash = HashUtil.hashObject(hash, this.config);
            hash = HashUtil.hashInt(hash, this.mode);
            hash = HashUtil.hashBoolean(hash, this.keepAspect);
            cachedHash = hash;
        }

        @Override public Bitmap transform(Context context, Bitmap rawBitmap) {
            Bitmap result = null;
            if (rawBitmap != null) {
                // Resizing runs while the raw bitmap's lock is held, so other code that
                // synchronizes on the same bitmap waits until it finishes.
                synchronized (rawBitmap) {
                    result = ImageUtil.resizeBitmap(
                            rawBitmap, this.config, minWidth, minHeight, maxWidth, maxHeight, keepAspect, mode);
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof TransformedType)) {
                return false;
            }
            TransformedType other = (TransformedType) obj;
            // Different hashes rule equality out quickly; colliding parameter sets still differ.
            if (this.cachedHash != other.cachedHash) {
                return false;
            }
            // Bitmap.Config is an enum, so == compares the configs exactly.
            return minWidth == other.minWidth && minHeight == other.minHeight && maxWidth == other.maxWidth
                    && maxHeight == other.maxHeight && mode == other.mode && keepAspect == other.keepAspect
                    && config == other.config;
        }

        @Override
        public int hashCode() {
            return cachedHash;
        }
    }
}
