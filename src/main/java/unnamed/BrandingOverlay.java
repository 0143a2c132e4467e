/*
 * Adds a branding icon and a fading logo to a given FrameLayout, after checking each image file
 * against a fixed MD5 checksum before decoding it. showOverlay adds only the views it is asked
 * for. Any failure while reading, checking or decoding removes every child of the target, and the
 * target is made visible in both cases. The logo sits in a black full-size container: the image
 * fades in, then the whole container fades out and is hidden.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

public class BrandingOverlay {
    private static final String TAG = BrandingOverlay.class.getSimpleName();

    /**
     * Both files are looked up with getResourceAsStream on the context's class, where a leading
     * slash means the root of that class's loader.
     */
    private static final String ICON_PATH = "/icon.png";
    private static final String LOGO_PATH = "/sdk_logo-1.png";

    /**
     * Expected lowercase hex MD5 of each file, in the 32-character form that
     * HashUtil.md5HexOfStream produces.
     */
    private static final String ICON_CHECKSUM = "9efb70bdd35f333c813304c842825efe";
    private static final String LOGO_CHECKSUM = "65805762055699d55243ff6d938e88d8";

    /**
     * Each fade waits this offset and then lasts this long, both in milliseconds.
     */
    private static final int FADE_DURATION_MS = 1000;
    private static final int FADE_OFFSET_MS = 1000;

    BrandingOverlay() {}

    /**
     * Throws instead of returning null, so every problem ends up in the single catch inside
     * showOverlay.
     */
    private static Bitmap loadVerifiedBitmap(Context context, String path) throws Exception {
        InputStream input = context.getClass().getResourceAsStream(path);
        if (null == input) {
            throw new IllegalStateException("No resources found. Go to failsafe state");
        }

        // md5HexOfStream reads the stream to the end and closes it, so the file has to be opened
        // again before decoding.
        String inCs = HashUtil.md5HexOfStream(input);

        // A file passes only when its checksum matches the one for its own path. Any path other
        // than the two known ones always fails.
        boolean iconOk = ((path.equals(ICON_PATH)) && (inCs.equals(ICON_CHECKSUM)));
        boolean logoOk = ((path.equals(LOGO_PATH)) && (inCs.equals(LOGO_CHECKSUM)));

        if (!iconOk && !logoOk) {
            throw new IllegalStateException("Tampered resources found. Go to failsafe state");
        }

        // Checksum was correct so it is the original data.
        input = context.getClass().getResourceAsStream(path);

        Bitmap bm = BitmapFactory.decodeStream(input);
        if (bm == null) {
            throw new IllegalStateException("Resources could not be loaded. Go to failsafe state");
        }

        input.close();

        return bm;
    }

    private static void addIconView(Context context, FrameLayout target) throws Exception {
        ImageView icon = new ImageView(context);
        icon.setImageBitmap(loadVerifiedBitmap(context, ICON_PATH));

        // The icon is 40 dp square in the bottom-left corner, 5 dp above the bottom edge and 10 dp
        // from the left edge.
        FrameLayout.LayoutParams lParams =
            new FrameLayout.LayoutParams(
                ImageUtil.dpToPx(context, 40), ImageUtil.dpToPx(context, 40));

        lParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lParams.bottomMargin = ImageUtil.dpToPx(context, 5);
        lParams.leftMargin = ImageUtil.dpToPx(context, 10);

        icon.setLayoutParams(lParams);
        target.addView(icon);
    }

    private static ImageView createLogoView(Context context) throws Exception {
        ImageView logo = new ImageView(context);
        logo.setImageBitmap(loadVerifiedBitmap(context, LOGO_PATH));
        logo.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return logo;
    }

    /**
     * The logo is added before the icon, and a FrameLayout draws later children on top, so the
     * icon appears above the logo container.
     */
    public static void showOverlay(Context context, FrameLayout target, boolean showIcon, boolean showLogo) {
        try {
            if (showLogo) addFadingLogo(context, target);
            if (showIcon) addIconView(context, target);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Problem loading resources. Switch to failsave state");
            // removeAllViews also removes children the target held before this call, so nothing is
            // left half added.
            target.removeAllViews();
        }
        target.setVisibility(View.VISIBLE);
    }

    private static void addFadingLogo(Context context, FrameLayout target) throws Exception {
        final FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.setBackgroundColor(Color.BLACK);

        // Wrap this into a layout element so it can be animated
        AnimationListener alo = new AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                container.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        };
        // Fades from fully opaque to transparent. Its listener then sets the container to GONE, so
        // the container stops covering the target.
        final Animation out = new AlphaAnimation(1.0f, 0.0f);
        out.setStartOffset(FADE_OFFSET_MS);
        out.setDuration(FADE_DURATION_MS);
        // out keeps this first listener even though alo is reassigned below.
        out.setAnimationListener(alo);

        final ImageView ad = createLogoView(context);

        // ============= On Show =============
        alo = new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            // The fade-out runs on the container rather than the image, so the black background
            // fades as well. Timing from ad.startAnimation: the fade-in runs from 1000 to 2000 ms,
            // and the fade-out waits its own 1000 ms offset and runs from 3000 to 4000 ms.
            public void onAnimationEnd(Animation animation) {
                // Start our scheduled animation
                container.startAnimation(out);
            }
        };

        Animation in = new AlphaAnimation(0.0f, 1.0f);
        in.setDuration(FADE_DURATION_MS);
        in.setStartOffset(FADE_OFFSET_MS);
        in.setAnimationListener(alo);

        // ===================================

        container.addView(ad);
        target.addView(container);

        // Only the image animates here. The container's black background stays fully opaque until
        // the fade-out starts.
        ad.startAnimation(in);
    }
}
