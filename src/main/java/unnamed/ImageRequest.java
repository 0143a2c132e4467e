/*
 * Pairs one image identifier with the list of listeners waiting for it, so that a single load can
 * answer several callers. Equality and hash use only the identifier. That lets BitmapLoadTask find
 * a queued or running request for the same image and merge the targets with absorb. The notify
 * methods call each target's listener in the order the targets were added.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageRequest {
    public final ImageIdentifier identifier;
    public final List<RequestTarget> targets;

    /**
     * Starts with no targets. BitmapLoadTask's background step reads the first target's context,
     * so a target must be added before this request is loaded.
     */
    public ImageRequest(URL url, ImageType transform) {
        identifier = new ImageIdentifier(transform, url);
        targets = new ArrayList<RequestTarget>();
    }

    public ImageRequest(URL url, ImageType transform, Object key, LoadListener listener, Context context) {
        identifier = new ImageIdentifier(transform, url);
        targets = new ArrayList<RequestTarget>();
        addTarget(listener, key, context);
    }

    public ImageRequest(ImageIdentifier identifier, Object key, LoadListener listener, Context context) {
        this.identifier = identifier;
        targets = new ArrayList<RequestTarget>();
        addTarget(listener, key, context);
    }

    /**
     * Callbacks run while this request's lock is held, so addTarget or absorb from another thread
     * waits until every listener has been called.
     */
    public synchronized void notifySuccess(Bitmap bitmap) {
        for (RequestTarget target : targets) {
            target.listener.onLoadSuccess(identifier, target.token, bitmap);
        }
    }

    public synchronized void notifyError(Exception error) {
        for (RequestTarget target : targets) {
            target.listener.onLoadError(error, identifier, target.token);
        }
    }

    public synchronized void addTarget(LoadListener listener, Object key, Context context) {
        targets.add(new RequestTarget(context, listener, key));
    }

    /**
     * Appends the other request's targets after this one's and leaves the other request's list as
     * it is.
     */
    public synchronized void absorb(ImageRequest other) {
        targets.addAll(other.targets);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ImageRequest other = (ImageRequest) obj;
        if (identifier == null) {
            if (other.identifier != null) {
                return false;
            }
        } else if (!identifier.equals(other.identifier)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
        return result;
    }

    /**
     * An inner class rather than a static one, so each target holds a reference to its enclosing
     * request. The token is what the listener gets back as its Object argument.
     */
    public class RequestTarget {
        public Context context;
        public LoadListener listener;
        public Object token;

        public RequestTarget(Context context, LoadListener listener, Object token) {
            this.context = context;
            this.listener = listener;
            this.token = token;
        }
    }
}
