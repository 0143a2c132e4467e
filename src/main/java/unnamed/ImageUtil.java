/*
 * Loads bitmaps from HTTP(S) URLs, content and file URIs, app assets and other packages' drawable
 * resources, then scales, resizes or composites them. Bitmap and drawable resizing share
 * computeResizedSize, which turns min and max bounds plus a RESIZE_MODE constant into a target
 * width and height that scaleBitmapTo or the drawable painters then apply. loadBitmapFromUrl wraps
 * network streams in LimitedInputStream with a connect timeout. The public loaders return null on
 * the failures they catch. The static cache and failedUrls are shared by all callers and swapped
 * out under the class lock.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers for loading, scaling, resizing and compositing bitmaps and drawables, plus a
 * shared image cache and a list of URLs that failed to load.
 */
public class ImageUtil {


    /**
     * NONE keeps the original size; FIT_MAX scales to the largest size within the max bounds;
     * FIT_MIN scales to the smallest size meeting the min bounds; FIT_EXACT keeps a size already
     * within both bounds and otherwise scales toward the violated bound.
     */
    public static final int RESIZE_MODE_NONE = -1;
    public static final int RESIZE_MODE_FIT_MAX = 1;
    public static final int RESIZE_MODE_FIT_MIN = 2;
    public static final int RESIZE_MODE_FIT_EXACT = 3;
    /**
     * Marker inside a file URL or path; everything after its first occurrence is passed to the
     * AssetManager as the asset path.
     */
    public final static String ASSET_PREFIX = "/android_asset/";
    /**
     * reset() clears it and installs a new instance, while clearCache() works on whichever
     * instance is current.
     */
    public static ImageCache cache = new ImageCache();
    private static final String TAG = ImageUtil.class.getSimpleName();
    // Constants
    private final static int MAX_IMAGE_BYTES = 2000000; //2 MB
    /**
     * Used only by loadBitmapFromUrl through setConnectTimeout, so it bounds opening the
     * connection, not reading the body.
     */
    private final static int CONNECT_TIMEOUT_MS = 6000; //6 seconds
    /**
     * Reassigned by reset() and clearUrlList(), so callers holding the old list keep adding to a
     * list that is no longer referenced here. Volatile, so every thread reads the current list.
     */
    public static volatile List<URL> failedUrls = Collections.synchronizedList(new ArrayList<URL>());


    /**
     * Multiplies by the display density and truncates: 10 dp at density 1.5 gives 15 px, 3 dp
     * gives 4.5, cut to 4.
     */
    static public int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    public static boolean isLocalAsset(URL url) {
        return "file".equalsIgnoreCase(url.getProtocol()) && !hasHost(url);
    }

    /**
     * Opens the asset through the context's AssetManager and decodes it; a missing asset throws
     * IOException to the caller, which loadBitmapFromUrl catches and turns into null.
     */
    private static Bitmap loadAssetBitmap(Context context, String pathOrUrl) throws IOException {
        String path = pathOrUrl;
        if (pathOrUrl.contains(ASSET_PREFIX)) {
            int start = pathOrUrl.indexOf(ASSET_PREFIX) + ASSET_PREFIX.length();
            path = pathOrUrl.substring(start);
        }
        InputStream is = context.getAssets().open(path);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            is.close();
        }
    }

    /**
     * FileNotFoundException and IOException are swallowed, leaving null, while other runtime
     * exceptions reach the caller.
     */
    static public Bitmap loadBitmap(Context context, String source) {
        Uri uri = Uri.parse( source );
        Bitmap bitmap = null;

        try {
            // The "http" and "https" schemes, in any case, go over the network; every other
            // scheme is handed to MediaStore.
            if (uri != null && uri.getScheme() != null
                    && (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))) {
                InputStream is = null;
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(source).openConnection();
                    con.setDoInput(true);
                    // A 4xx or 5xx status makes getInputStream throw, for 404 a
                    // FileNotFoundException, which the outer catch turns into a null result.
                    con.connect();
                    is = con.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    // Stream close and disconnect are guarded separately, so a failing close still
                    // lets the connection be released.
                    try {
                        if (is != null)
                            is.close();
                    } catch (Exception e) {
                        //silent
                    }
                    try {
                        if (con != null)
                            con.disconnect();
                    } catch (Exception e) {
                        //silent
                    }
                }
            } else
                bitmap = MediaStore.Images.Media.getBitmap(context . getContentResolver (), uri);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        return bitmap;
    }

    /**
     * Takes the asset path only when the URL both contains ASSET_PREFIX and is a host-less file
     * URL; anything else goes over a URL connection. Every Exception and OutOfMemoryError is
     * logged and yields null.
     */
    public static Bitmap loadBitmapFromUrl(Context context, URL url) {
        URLConnection conn = null;
        Bitmap bitmap = null;
        try {
            if (url.toString().contains(ASSET_PREFIX) && isLocalAsset(url)) {
                bitmap = loadAssetBitmap(context, url.toString());
            } else {
                // The cast admits only HTTP and HTTPS connections; any other scheme, such as a
                // file URL outside the assets, throws ClassCastException here and ends as null
                // through the catch below.
                conn = (HttpURLConnection) url.openConnection();

                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);

                // Bypasses any installed HTTP response cache, so each call downloads again.
                conn.setUseCaches(false);
                // Caps the body at MAX_IMAGE_BYTES, 2,000,000 bytes; reading beyond that makes the
                // wrapped stream throw IOException during decoding.
                InputStream is = new LimitedInputStream(conn.getInputStream(), MAX_IMAGE_BYTES);
                bitmap = BitmapFactory.decodeStream(is);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.e(TAG, "Out of Memory while loading image: " + url);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "problem loading URL: " + url);
        } finally {
            // conn stays null on the asset branch, so only network loads are disconnected.
            if (conn != null && conn instanceof HttpURLConnection)
                ((HttpURLConnection) conn).disconnect();
        }
        return bitmap;
    }

    /**
     * With scale false the bitmap keeps the resource's stored pixel size instead of being scaled
     * to the screen density.
     */
    public static Bitmap decodeResource(Resources res, int id, boolean scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = scale;
        return BitmapFactory.decodeResource(res, id, options);
    }


    /**
     * Multiplies both sides by an integer: 40x30 with factor 2 becomes 80x60; a factor of 0 or
     * less makes scaleBitmapTo return null.
     */
    static public Bitmap scaleBitmapByFactor(Bitmap in, final Bitmap.Config config, int factor) {
        if (in == null)
            return null;
        return scaleBitmapTo(in, config, in.getWidth() * factor, in.getHeight() * factor);
    }

    /**
     * Returns null for a null input, a non-positive size, or when neither the argument nor the
     * input supplies a config; otherwise the result is a new bitmap, separate from the input.
     */
    public static Bitmap scaleBitmapTo(Bitmap in, final Bitmap.Config config, int width, int height) {
        if (in == null || width <= 0 || height <= 0)
            return null;
        Bitmap bitmap = null;
        Bitmap.Config theConfig = config != null ? config : in.getConfig();
        if (theConfig != null) {
            // Scales with filtering on, then copy converts to the chosen config and makes the
            // result mutable, so callers can draw on it with a Canvas.
            bitmap = Bitmap.createScaledBitmap(in, width, height, true);
            if (bitmap != null) {
                bitmap = bitmap.copy(theConfig, true);
            }
        }

        return bitmap;
    }

    /**
     * Returns the input itself when the size stays the same and no config is given, otherwise a
     * new scaled bitmap. Invalid bounds or mode raise IllegalArgumentException from
     * computeResizedSize.
     */
    static public Bitmap resizeBitmap(Bitmap in, final Bitmap.Config config, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean keepAspectRatio, int mode) {
        Bitmap bitmap = null;
        if (in != null) {
            bitmap = in;
            // Locks on the input bitmap so concurrent resizes of the same bitmap run one at a
            // time.
            synchronized (bitmap) {
                final int[] dim = computeResizedSize(bitmap, minWidth, minHeight, maxWidth, maxHeight, keepAspectRatio, mode);
                // A non-null config forces a copy even at the same size, which converts the pixel
                // format.
                if (dim[0] != bitmap.getWidth() || dim[1] != bitmap.getHeight() || config != null) {
                    bitmap = scaleBitmapTo(bitmap, config, dim[0], dim[1]);
                }
            }
        }
        return bitmap;
    }

    /**
     * Draws the overlay, loaded as a package resource, centered onto the given bitmap in place and
     * returns that same bitmap, which must be mutable for the Canvas. When the overlay cannot be
     * loaded the bitmap is returned unchanged.
     */
    static public Bitmap drawCenteredOverlay(Bitmap bitmap, String overlayImageUrl, final boolean cacheImage, Context c, Object env) {

        Bitmap overlayImage = loadResourceBitmap(c, overlayImageUrl);

        if (overlayImage != null) {
            // Example: a 100x100 base and a 40x20 overlay give x 30, y 40; a larger overlay gives
            // negative offsets and is clipped at the edges.
            int x = (bitmap.getWidth() - overlayImage.getWidth()) / 2;
            int y = (bitmap.getHeight() - overlayImage.getHeight()) / 2;
            Canvas canvas = new Canvas(bitmap);
            // DENSITY_NONE makes the canvas draw the overlay pixel for pixel, without density
            // scaling between the two bitmaps.
            canvas.setDensity(Bitmap.DENSITY_NONE);
            canvas.drawBitmap(overlayImage, x, y, new Paint());
        }

        return bitmap;
    }

    /**
     * Paints the drawable into a new bitmap of exactly width by height; both must be positive or
     * Bitmap.createBitmap throws. A PaintDrawable first gets those values as its intrinsic size.
     */
    static public Bitmap drawableToBitmap(Drawable d, Bitmap.Config config, int width, int height) {
        Bitmap bitmap = null;
        Drawable drawable = d;
        if (drawable instanceof PaintDrawable) {
            PaintDrawable painter = (PaintDrawable) drawable;
            painter.setIntrinsicWidth(width);
            painter.setIntrinsicHeight(height);
        }

        // Without an explicit config, a drawable that reports itself opaque gets RGB_565 and
        // anything else ARGB_8888, which keeps the alpha channel.
        Bitmap.Config theConfig = config != null ? config : drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;
        bitmap = Bitmap.createBitmap(width, height, theConfig);

        Canvas canvas = new Canvas(bitmap);
        // The filter clears the dither flag on every paint used while drawing.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
        // The drawable's bounds are saved and restored around the draw, so its placement elsewhere
        // is unchanged after conversion.
        Rect oldBounds = new Rect();
        oldBounds.set(drawable.getBounds());
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);

        return bitmap;
    }

    /**
     * Sizes the bitmap from the drawable's intrinsic width and height, fitted to the bounds by
     * mode.
     */
    static public Bitmap drawableToBitmapMode(Drawable d, Bitmap.Config config, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean keepAspectRatio, int mode) {
        final int[] dim = computeResizedSize(d, minWidth, minHeight, maxWidth, maxHeight, keepAspectRatio, mode);
        return drawableToBitmap(d, config, dim[0], dim[1]);
    }

    /**
     * Returns {width, height}. minFactor is the larger scale needed to reach both minimums,
     * maxFactor the smaller scale that stays within both maximums; a negative minimum counts as 0
     * and a maximum of 0 or less as unbounded. Example: 200x100 with max 100x100 in FIT_MAX gives
     * factors 0.5 and 1, so 100x50 with keepAspectRatio and 100x100 without.
     */
    static private int[] computeResizedSize(Object bitmapOrDrawable, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean keepAspectRatio, int mode) {

        int originalWidth;
        int originalHeight;

        if (bitmapOrDrawable instanceof Bitmap) {
            originalWidth = ((Bitmap) bitmapOrDrawable).getWidth();
            originalHeight = ((Bitmap) bitmapOrDrawable).getHeight();
        } else if (bitmapOrDrawable instanceof Drawable) {
            originalWidth = ((Drawable) bitmapOrDrawable).getIntrinsicWidth();
            originalHeight = ((Drawable) bitmapOrDrawable).getIntrinsicHeight();
        } else
            throw new IllegalArgumentException("The parameter 'bitmapOrDrawable' for the Funktion ImageUtil.resize has to be a Bitmap or a Drawable");

        int[] result = null;
        // RESIZE_MODE_NONE skips every bound check and returns the original size.
        if (mode == RESIZE_MODE_NONE)
            result = new int[] { originalWidth, originalHeight };
        else {
            if (minWidth < 0)
                minWidth = 0;
            if (minHeight < 0)
                minHeight = 0;
            if (maxWidth <= 0)
                maxWidth = Integer.MAX_VALUE;
            if (maxHeight <= 0)
                maxHeight = Integer.MAX_VALUE;

            //Konstanten berechnen
            float xMinFactor = minWidth / (float) originalWidth;
            float yMinFactor = minHeight / (float) originalHeight;
            float minFactor = Math.max(xMinFactor, yMinFactor);
            float xMaxFactor = maxWidth / (float) originalWidth;
            float yMaxFactor = maxHeight / (float) originalHeight;
            float maxFactor = Math.min(xMaxFactor, yMaxFactor);
            // FIT_EXACT leaves a size that already lies within both bounds untouched.
            if (mode == RESIZE_MODE_FIT_EXACT && minFactor <= 1 && maxFactor >= 1)
                result = new int[] { originalWidth, originalHeight };
            else {
                // Fails when, with the aspect ratio kept, the minimums need more scale than the
                // maximums allow, or when one axis alone has min above max. Example: 100x100 with
                // min width 200 and max width 150 gives 2 > 1.5 and throws.
                if ((minFactor > maxFactor && keepAspectRatio) || xMinFactor > xMaxFactor || yMinFactor > yMaxFactor) {
                    throw new IllegalArgumentException("The Given Bitmap(" + originalWidth + ", " + originalHeight + ") cant be resized to be conform with min(" + minWidth + ", " + minHeight
                            + ") and max(" + maxWidth + "," + maxHeight + ")" + " and keepAspactRatio: " + keepAspectRatio);
                } else {

                    final float xFactor;
                    final float yFactor;

                    switch (mode) {
                        case RESIZE_MODE_FIT_MAX:
                            xFactor = keepAspectRatio ? maxFactor : xMaxFactor;
                            yFactor = keepAspectRatio ? maxFactor : yMaxFactor;
                            break;

                        // Example: 50x25 with min 100x100 gives x 2 and y 4; keeping the aspect
                        // ratio uses 4 for both, giving 200x100.
                        case RESIZE_MODE_FIT_MIN:
                            xFactor = keepAspectRatio ? minFactor : xMinFactor;
                            yFactor = keepAspectRatio ? minFactor : yMinFactor;
                            break;

                        // With the aspect ratio kept, scale up by minFactor when the minimums are
                        // not met, else by maxFactor; without it each axis takes its own min
                        // factor when that exceeds 1 and its own max factor otherwise.
                        case RESIZE_MODE_FIT_EXACT:
                            xFactor = keepAspectRatio ? 1 < minFactor ? minFactor : maxFactor : xMinFactor > 1 ? xMinFactor : xMaxFactor;
                            yFactor = keepAspectRatio ? 1 < minFactor ? minFactor : maxFactor : yMinFactor > 1 ? yMinFactor : yMaxFactor;
                            break;
                        default:
                            throw new IllegalArgumentException("The parameter 'mode' (" + mode + ") for the Funktion ImageUtil.resize has to be one of the ImageUtil.RESIZE_MODE... statics");
                    }

                    // The casts truncate: a factor of 1/3 on a width of 100 gives 33.
                    int newWidth = (int) (xFactor * originalWidth);
                    int newHeight = (int) (yFactor * originalHeight);

                    result = new int[] { newWidth, newHeight };
                }

            }
        }

        return result;
    }

    /**
     * Paints like drawableToBitmap, but the config always follows the drawable's opacity and the
     * bitmap is wrapped in a BitmapDrawable.
     */
    static public Drawable resizeDrawable(Drawable d, int newWidth, int newHeight) {
        Drawable drawable = d;
        if (drawable instanceof PaintDrawable) {
            PaintDrawable painter = (PaintDrawable) drawable;
            painter.setIntrinsicWidth(newWidth);
            painter.setIntrinsicHeight(newHeight);
        }

        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
        Rect oldBounds = new Rect();
        oldBounds.set(drawable.getBounds());
        drawable.setBounds(0, 0, newWidth, newHeight);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);

        return new BitmapDrawable(bitmap);
    }

    /**
     * Derives the size with computeResizedSize from the drawable's intrinsic size, so invalid
     * bounds or mode throw before any drawing.
     */
    static public Drawable resizeDrawableMode(Drawable d, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean keepAspectRatio, int mode) {
        final int[] dim = computeResizedSize(d, minWidth, minHeight, maxWidth, maxHeight, keepAspectRatio, mode);
        return resizeDrawable(d, dim[0], dim[1]);
    }

    /**
     * Replaces both the pending list and the cache while holding the class lock; the old cache is
     * cleared first.
     */
    public static void reset() {
        synchronized (ImageUtil.class) {
            failedUrls = Collections.synchronizedList(new ArrayList<URL>());
            // cache is public and may have been set to null, hence the check before clearing.
            if(cache!=null)
                cache.clear();
            cache = new ImageCache();
        }
    }

    /**
     * Expects a full resource name such as pkg:drawable/icon; the package is the text before the
     * first colon, and getIdentifier resolves the whole name against that package's resources.
     */
    public static Bitmap loadResourceBitmap(Context c, String imageUrl) {
        Bitmap bitmap = null;
        String packageName = imageUrl.split(":")[0];
        try {
            int resId = c.getPackageManager().getResourcesForApplication(packageName).getIdentifier(imageUrl, null, null);
            // A missing resource or a drawable that holds no bitmap, such as a shape or a selector,
            // gives null.
            Drawable drawable = c.getPackageManager().getDrawable(packageName, resId, null);
            if (drawable instanceof BitmapDrawable)
                bitmap = ((BitmapDrawable) drawable).getBitmap();
        } catch (PackageManager.NameNotFoundException e) {
            // Only an unknown package is caught; other exceptions from the package manager reach
            // the caller.
            Log.d(TAG, "Package not found: " + packageName);
        }

        return bitmap;
    }

    public static void clearUrlList() {
        // The class lock, not the list being replaced, keeps this apart from reset().
        synchronized (ImageUtil.class) {
            failedUrls = Collections.synchronizedList(new ArrayList<URL>());
        }
    }

    /**
     * A null or empty host both count as no host.
     */
    public static boolean hasHost(URL source) {
        String host = source.getHost();
        return host != null && !"".equals(host);
    }

    /**
     * Leaves the cache instance and failedUrls in place and takes no lock, unlike reset().
     */
    public static void clearCache() {
        cache.purgeCollected();
    }

    /**
     * Safeguard from Out of Memory errors. Avoid loading huge images.
     */
    static class LimitedInputStream extends FilterInputStream {

        private int maxBytes;
        /**
         * Running total of bytes returned by the array reads, checked against maxBytes after each
         * read.
         */
        private int bytesRead = 0;

        public LimitedInputStream(InputStream in, int maxBytes) {
            super(in);
            this.maxBytes = maxBytes;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int data = super.read(b);
            bytesRead += data;
            // A total of exactly maxBytes is allowed; the first byte past it throws, after the
            // data has already been copied into b.
            if (bytesRead > maxBytes) {
                throw new IOException("File exceeded max filesize");
            }
            return data;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int data = super.read(b, off, len);
            bytesRead += data;
            if (bytesRead > maxBytes) {
                throw new IOException("File exceeded max filesize");
            }
            return data;
        }

        /**
         * Skips up to n bytes and returns how many were skipped; a non-positive n skips nothing.
         */
        @Override
        public long skip(long n) throws IOException {
            // falls back to reading single bytes when the wrapped stream skips nothing
            long remaining = n;
            long nr;
            if (n <= 0)
                return 0;
            while (remaining > 0) {
                nr = in.skip(remaining);
                if (nr == 0) {
                    nr = read();
                    // End of stream during the fallback stops the loop: asking for 10 when only 4
                    // remain returns 4.
                    if (nr < 0) {
                        break;
                    }
                    --remaining;
                } else
                    remaining -= nr;
            }

            return n - remaining;
        }
    }

}
