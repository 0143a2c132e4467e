/*
 * Offers static entry points that load an image from a URL or an identifier and show it in a given
 * ImageView. Each call creates a fresh listener bound to that view, wraps it in an ImageRequest
 * and passes it to BitmapLoadTask.load. On success the bitmap is set on the view only if it is
 * usable and the view's Activity is not finishing. Error and start events are ignored.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.net.URL;

public class ImageViewLoader implements LoadListener {
    private final ImageView imageView;

    private ImageViewLoader(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * TYPE_ZERO gives a 0x0 size with RESIZE_MODE_NONE. What resizeBitmap does with those values is decided
     * there.
     */
    public static void loadUrl(ImageView imageView, Context context, URL url) {
        ImageViewLoader loader = new ImageViewLoader(imageView);
        ImageRequest request = new ImageRequest(url, ImageType.createTransform(context, ImageType.TYPE_ZERO),
                null, loader, context);
        loader.enqueue(request);
    }

    /**
     * type goes through ImageType.createTransform, so an unknown code throws
     * IllegalArgumentException before anything is queued.
     */
    public static void loadUrlType(ImageView imageView, Context context, URL url, int type) {
        ImageViewLoader loader = new ImageViewLoader(imageView);
        ImageRequest request = new ImageRequest(url, ImageType.createTransform(context, type), null, loader, context);
        loader.enqueue(request);
    }

    /**
     * The token only comes back in listener callbacks, and this listener does not read it.
     */
    public static void loadUrlToken(ImageView imageView, Context context, URL url, Object token) {
        ImageViewLoader loader = new ImageViewLoader(imageView);
        ImageRequest request = new ImageRequest(url, ImageType.createTransform(context, ImageType.TYPE_ZERO), token, loader, context);
        loader.enqueue(request);
    }

    public static void loadUrlTransform(ImageView imageView, Context context, URL url, ImageType type) {
        ImageViewLoader loader = new ImageViewLoader(imageView);
        ImageRequest request = new ImageRequest(url, type, null, loader, context);
        loader.enqueue(request);
    }

    public static void loadUrlTransformToken(ImageView imageView, Context context, URL url, ImageType type, Object token) {
        ImageViewLoader loader = new ImageViewLoader(imageView);
        ImageRequest request = new ImageRequest(url, type, token, loader, context);
        loader.enqueue(request);
    }

    public static void loadIdentifier(ImageView imageView, Context context, ImageIdentifier identifier) {
        ImageViewLoader loader = new ImageViewLoader(imageView);
        ImageRequest request = new ImageRequest(identifier, null, loader, context);
        loader.enqueue(request);
    }

    public static void loadIdentifierToken(ImageView imageView, Context context, ImageIdentifier identifier, Object token) {
        ImageViewLoader loader = new ImageViewLoader(imageView);
        ImageRequest request = new ImageRequest(identifier, token, loader, context);
        loader.enqueue(request);
    }

    /**
     * Can call back before it returns: on a cache hit, or with an error for a URL that failed
     * earlier.
     */
    private void enqueue(ImageRequest request) {
        BitmapLoadTask.load(request);
    }

    @Override
    public void onLoadError(Exception error, ImageIdentifier id, Object token) {
    }

    @Override
    public void onLoadStarted(ImageIdentifier id, Object token) {
    }

    @Override
    public void onLoadSuccess(ImageIdentifier id, Object token, Bitmap bitmap) {
        // A recycled bitmap can no longer be drawn, so it is skipped instead of being set.
        if ((bitmap == null) || bitmap.isRecycled()) {
            return;
        }

        if (null == imageView) {
            return;
        }

        if (imageView.getContext() == null) {
            return;
        }

        // Skips views whose Activity is finishing. A view whose context is not an Activity is
        // always updated.
        if (imageView.getContext() instanceof Activity) {
            if (((Activity)imageView.getContext()).isFinishing()) {
                return;
            }
        }

        imageView.setImageBitmap(bitmap);
        // Visibility is forced on, so a view that was hidden before the load is shown once an
        // image arrives.
        imageView.setVisibility(View.VISIBLE);
        imageView.invalidate();
    }
}
