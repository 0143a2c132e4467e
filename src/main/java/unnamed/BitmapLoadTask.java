/*
 * Schedules bitmap downloads so that at most MAX_ACTIVE of them run at once, and merges repeat
 * requests for the same image so each image is fetched only once. load first answers from the
 * shared cache or the failed-URL set. Otherwise it queues the request at the head of
 * pendingRequests, and startPending moves queued requests onto the thread pool while slots are
 * free. Each finished task caches the bitmap or records its URL as failed, frees its slot, starts
 * more queued work and then notifies every target. The queues and the counter are static and are
 * changed only while the class lock is held.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.net.URL;
import java.util.LinkedList;

public class BitmapLoadTask extends AsyncTask {
    private static final int MAX_ACTIVE = 10;
    /**
     * Requests waiting for a slot. New and repeated requests go to the front, so the most recent
     * one starts first.
     */
    private static LinkedList<ImageRequest> pendingRequests;

    /**
     * Requests whose download is running. Later duplicates are merged into these, so they share
     * one download.
     */
    private static LinkedList<ImageRequest> activeRequests;

    /**
     * Number of running tasks. It is raised in startPending and lowered in deliverResult, and
     * startPending never lets it pass MAX_ACTIVE.
     */
    private static int activeCount = 0;

    private final ImageRequest request;

    private BitmapLoadTask(ImageRequest request) {
        this.request = request;
    }

    /**
     * Builds the request from a raw type code through ImageType.createTransform, which throws
     * IllegalArgumentException for an unknown code before anything is queued.
     */
    public static synchronized void load(URL url, int type, Object identifier, LoadListener listener, Context context) {
        load(new ImageRequest(new ImageIdentifier(ImageType.createTransform(context, type), url),
                identifier, listener, context));
    }

    public static synchronized void load(ImageRequest request) {
        Bitmap cached = ImageUtil.cache.getBitmap(request);
        if (cached != null) {
            request.notifySuccess(cached);
        } else if(ImageUtil.failedUrls.contains(request.identifier.url)) {
            request.notifyError(new Exception("Image from URL '"+ request.identifier.url +"' not loadable! URL is in List of not loadable URL's"));
        } else {
            // indexOf relies on ImageRequest.equals, which compares only the identifier, so a
            // request for the same URL and transform matches even when its listeners differ.
            int pendingIndex = pendingRequests.indexOf(request);
            int activeIndex = activeRequests.indexOf(request);

            if (pendingIndex != -1) {
                // The queued copy's targets move into the new request, which goes back to the
                // front. A repeated request is promoted, and no listener is lost.
                request.absorb(pendingRequests.remove(pendingIndex));
                pendingRequests.addFirst(request);
            } else if (activeIndex != -1) {
                // The download is already running, so the new targets join it and are notified
                // when it finishes.
                activeRequests.get(activeIndex).absorb(request);
            } else {
                pendingRequests.addFirst(request);
            }

            BitmapLoadTask.startPending();
        }
    }

    private static synchronized void startPending() {
        // A request whose every target is a finishing Activity is dropped, and the loop goes on
        // with the next pending request.
        while ((activeCount < MAX_ACTIVE) && !pendingRequests.isEmpty()) {
            // remove() takes from the head, so the newest addFirst entry starts first: last in,
            // first out.
            ImageRequest pending = pendingRequests.remove();

            if (pending.targets != null) {
                boolean active = false;

                // The loop stops at the first target whose context is not a finishing Activity. A
                // non-Activity context always counts as live.
                for (ImageRequest.RequestTarget target : pending.targets) {
                    boolean finishing = false;

                    if (target.context instanceof Activity) {
                        finishing = ((Activity) target.context).isFinishing();
                    }

                    active = !finishing;

                    if (active) {
                        break;
                    }
                }

                if (!active) {
                    continue;
                }
            }

            // Handing the task to the pool and recording it as active both happen under the class
            // lock, which deliverResult also takes before removing it.
            TaskExecutor.getInstance().executeOnThreadPool(new BitmapLoadTask(pending), null);
            activeRequests.add(pending);

            activeCount++;
        }
    }

    protected Bitmap decodeInBackground(Object... params) {
        // Needs at least one target, because get(0) on an empty list throws. The first target's
        // context serves both the download and the transform.
        Context context = request.targets.get(0).context;
        Bitmap rawBitmap = ImageUtil.loadBitmapFromUrl(context, request.identifier.url);
        // With TransformedType, a null download gives a null result, which deliverResult treats as
        // a failure.
        return request.identifier.type.transform(context, rawBitmap);
    }

    protected void deliverResult(Bitmap decoded) {
        // The cache or failed-list update and the slot release happen together under the lock that
        // load uses. A later load for this image therefore sees either the running request or the
        // finished result.
        synchronized (BitmapLoadTask.class) {
            if (decoded != null) {
                ImageUtil.cache.putRequestBitmap(request, decoded);
            } else {
                // The URL is remembered as failed whatever the transform was, so later loads of it
                // fail at once inside load without another download.
                ImageUtil.failedUrls.add(request.identifier.url);
            }

            activeRequests.remove(request);
            activeCount--;
            BitmapLoadTask.startPending();
        }

        // Listeners run after the lock is released, so slow listener code does not hold up threads
        // that are queuing loads.
        if (decoded != null) {
            request.notifySuccess(decoded);
        } else {
            request.notifyError(new Exception("Image from URL '"+ request.identifier.url +"' not loadable! Error while loading"));
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // AsyncTask runs this on a worker thread, so only the download and the resize happen off
        // the main thread.
        return decodeInBackground(params);
    }

    @Override
    protected void onPostExecute(Object obj) {
        // AsyncTask calls this on the main thread, so deliverResult and every listener callback
        // run there.
        deliverResult((Bitmap) obj);
    }
    static {
        pendingRequests = new LinkedList<ImageRequest>();
        activeRequests = new LinkedList<ImageRequest>();
    }
}
