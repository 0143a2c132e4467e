package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

/**
 * Scales a source bitmap to fit 32x32 and draws it onto a copy of a resource image.
 */
public class OverlayTransformation extends ImageType {

    private final boolean useFilter;
    private final int hash;
    private int resourceId;

    public OverlayTransformation(boolean useFilter, int overlayImageId) {
        super();
        this.useFilter = useFilter;
        // The hash covers both useFilter and the overlay resource.
        this.hash = HashUtil.hashInt(HashUtil.hashBoolean(HashUtil.SEED, this.useFilter), overlayImageId);
        resourceId = overlayImageId;
    }


    @Override
    public Bitmap transform(Context c, Bitmap source) {
        Bitmap result = null;
        if (source == null) {
            result = null;
        } else {
            // The source is shrunk to fit within 32x32 with aspect ratio kept; a smaller source is
            // scaled up to that box.
            Bitmap cutBitmap = ImageUtil.resizeBitmap(source, source.getConfig(), 0, 0, 32, 32, true, ImageUtil.RESIZE_MODE_FIT_MAX);
            if (cutBitmap != null && cutBitmap.getWidth() > 0 && cutBitmap.getHeight() > 0) {
                // decodeResource can return null for a bad id, and the copy call here would then
                // throw NullPointerException.
                result = ImageUtil.decodeResource(c.getResources(), resourceId, false).copy(Bitmap.Config.ARGB_8888, true);
                if (result != null && result.getWidth() > 0 && result.getHeight() > 0) {
                    int x = (result.getWidth() - cutBitmap.getWidth()) / 2;
                    // The vertical offset is 85% of the centred value, so the image sits slightly
                    // above centre; 100 vs 32 gives 34 -> 28.
                    int y = (int) ((result.getHeight() - cutBitmap.getHeight()) / 2 * 0.85);  //placed slightly above the vertical center
                    Canvas canvas = new Canvas(result);
                    canvas.setDensity(Bitmap.DENSITY_NONE); //disable density to allow different resources to draw over each other -> default density of master crop bitmap may be different from resource bitmaps
                    canvas.drawBitmap(cutBitmap, x, y, new Paint());
                    // Marks the result as mdpi so later drawing scales it consistently.
                    result.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                } else {
                    // If the source cannot be resized to a non-empty bitmap, result stays null.
                    result = null;
                }
            }
        }
        return result;
    }


    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o)
            result = true;
        else if (o == null)
            result = false;
        else if (!(o instanceof OverlayTransformation))
            result = false;
        else {
            OverlayTransformation then = (OverlayTransformation) o;
            // The same filter flag and the same overlay make equal transformations.
            result = useFilter == then.useFilter && resourceId == then.resourceId;
        }

        return result;
    }

    @Override
    public int hashCode() {
        return hash;
    }

}
