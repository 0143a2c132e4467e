/*
 * Callback contract for image loads. The Object argument is the token given when the request
 * target was added.
 */
package unnamed;

import android.graphics.Bitmap;

public interface LoadListener {
    public void onLoadStarted(ImageIdentifier id, Object identifier);
    public void onLoadSuccess(ImageIdentifier id, Object identifier, Bitmap bitmap);
    public void onLoadError(Exception error, ImageIdentifier id, Object identifier);
}
