/*
 * Robolectric tests, run with native graphics, of the image loading stack. ImageViewLoader and
 * BitmapLoadTask fetch images through the local proxy, and ImageUtil decodes, resizes and converts
 * bitmaps and drawables. OverlayTransformation draws an image onto a marker drawable, while
 * ImageType and ImageIdentifier act as cache keys. Before each test, setUp restores the proxy,
 * resets ImageUtil and builds a fresh activity. The shared listener turns every load result into a
 * string in events, and the tests check that list and its order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.quabevel.guezz.rijksmuseum.R;
import com.quabevel.guezz.rijksmuseum.TestSupport;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadingTest {

  private Activity activity;
  private final List<String> events = new ArrayList<>();
  /**
   * A success is logged as the token plus bitmap width, an error as the token only; onLoadStarted
   * records nothing, so events counts finished loads.
   */
  private final LoadListener listener = new LoadListener() {
    public void onLoadStarted(ImageIdentifier id, Object token) {}
    public void onLoadSuccess(ImageIdentifier id, Object token, Bitmap bitmap) {
      events.add("ok " + token + " " + bitmap.getWidth());
    }
    public void onLoadError(Exception error, ImageIdentifier id, Object token) {
      events.add("error " + token);
    }
  };

  @Before
  public void setUp() throws Exception {
    // ImageUtil's state is static, as ImageUtil.failedUrls shows, so it is reset per test to keep
    // one test's loads from affecting another's.
    TestSupport.useStandInServer();
    ImageUtil.reset();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @Test
  public void imageViewLoaderShowsTheDownloadedImage() throws Exception {
    ImageView view = new ImageView(activity);
    ImageViewLoader.loadUrl(view, activity, new URL("http://images.example/thumbs/SK-C-5.png"));
    // The drawable is set after a background download, so the main looper is polled until it
    // appears.
    TestSupport.waitUntil(() -> view.getDrawable() != null);
    assertEquals(32, view.getDrawable().getIntrinsicWidth());
  }

  @Test
  public void loadsTransformCacheJoinFailOnceAndRunAtMostTen() throws Exception {
    URL url = new URL("http://images.example/thumbs/SK-A-180.png");
    // Two requests for the same URL and type are made before either finishes; both are expected to
    // succeed with the same 20 pixel wide transformed bitmap, in request order.
    BitmapLoadTask.load(url, ImageType.TYPE_THREE, "a", listener, activity);
    BitmapLoadTask.load(url, ImageType.TYPE_THREE, "b", listener, activity);
    TestSupport.waitUntil(() -> events.size() == 2);
    assertEquals(List.of("ok a 20", "ok b 20"), events);
    // Once cached, a third request is answered synchronously: its event is present without any
    // waiting.
    BitmapLoadTask.load(url, ImageType.TYPE_THREE, "c", listener, activity);
    assertEquals("ok c 20", events.get(2));

    URL missing = new URL("http://images.example/none.gif");
    BitmapLoadTask.load(missing, ImageType.TYPE_ZERO, "d", listener, activity);
    TestSupport.waitUntil(() -> events.size() == 4);
    assertEquals("error d", events.get(3));
    // A failed URL is remembered, so a repeat request reports the error at once without a new
    // download.
    BitmapLoadTask.load(missing, ImageType.TYPE_ZERO, "e", listener, activity);
    assertEquals("error e", events.get(4));

    // Twelve distinct URLs: ten become active at once and the other two wait in pendingRequests.
    // Both lists are static fields and are read by reflection.
    for (int i = 0; i < 12; i++)
      BitmapLoadTask.load(new URL("http://images.example/many/" + i + ".png"), ImageType.TYPE_ZERO, i, listener, activity);
    assertEquals(10, ((LinkedList<?>) ReflectionHelpers.getStaticField(BitmapLoadTask.class, "activeRequests")).size());
    assertEquals(2, ((LinkedList<?>) ReflectionHelpers.getStaticField(BitmapLoadTask.class, "pendingRequests")).size());
    // Five earlier events plus twelve new ones make 17, so the two pending requests must start as
    // active ones finish.
    TestSupport.waitUntil(() -> events.size() == 17);
  }

  @Test
  public void requestsOfClosingScreensAreSkippedAndTheNextOneStarts() throws Exception {
    // A finished activity, whose requests are expected to be dropped rather than reported.
    Activity closing = Robolectric.buildActivity(Activity.class).setup().get();
    closing.finish();
    // Ten busy requests fill every active slot, so the live request and the closing screen's ten
    // wait in the queue until slots free up.
    for (int i = 0; i < 10; i++)
      BitmapLoadTask.load(new URL("http://images.example/busy/" + i + ".png"), ImageType.TYPE_ZERO, i, listener, activity);
    BitmapLoadTask.load(new URL("http://images.example/live.png"), ImageType.TYPE_ZERO, "live", listener, activity);
    for (int i = 0; i < 10; i++)
      BitmapLoadTask.load(new URL("http://images.example/closing/" + i + ".png"), ImageType.TYPE_ZERO, "closing", listener, closing);
    TestSupport.waitUntil(() -> events.contains("ok live 32"));
    // No event carries the closing token, so those requests produced neither a success nor an
    // error.
    assertFalse(events.toString().contains("closing"));
  }

  @Test
  public void imagesLoadByHttpInAnyCaseAndFromResourcesThatAreBitmaps() {
    // The scheme is matched without regard to case: "HTTP:" still downloads.
    assertEquals(32, ImageUtil.loadBitmap(activity, "HTTP://images.example/thumbs/SK-C-5.png").getWidth());
    String pkg = activity.getPackageName();
    assertNotNull(ImageUtil.loadResourceBitmap(activity, pkg + ":drawable/marker"));
    // A drawable resource that is not a bitmap gives null, as does a name with no resource at all.
    assertNull(ImageUtil.loadResourceBitmap(activity, pkg + ":drawable/start_button_search_background"));
    assertNull(ImageUtil.loadResourceBitmap(activity, pkg + ":drawable/none"));
  }

  private static Bitmap bitmap(int width, int height) {
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
  }

  private static String size(Bitmap b) {
    return b.getWidth() + "x" + b.getHeight();
  }

  @Test
  public void resizingKeepsToTheLimitsOfItsMode() {
    Bitmap in = bitmap(200, 100);
    assertSame(in, ImageUtil.resizeBitmap(in, null, 0, 0, 0, 0, true, ImageUtil.RESIZE_MODE_NONE));
    // 200x100 scaled down to fit 100x100 with aspect kept: the factor 0.5 gives 100x50; without
    // the aspect flag both limits are used as given.
    assertEquals("100x50", size(ImageUtil.resizeBitmap(in, null, 0, 0, 100, 100, true, ImageUtil.RESIZE_MODE_FIT_MAX)));
    assertEquals("100x100", size(ImageUtil.resizeBitmap(in, null, 0, 0, 100, 100, false, ImageUtil.RESIZE_MODE_FIT_MAX)));
    // At least 300x200 with aspect kept: factors 1.5 and 2, the larger wins, so 200x100 becomes
    // 400x200.
    assertEquals("400x200", size(ImageUtil.resizeBitmap(in, null, 300, 200, 0, 0, true, ImageUtil.RESIZE_MODE_FIT_MIN)));
    // 200x100 already lies within 50..300 on both sides, so the same instance comes back.
    assertSame(in, ImageUtil.resizeBitmap(in, null, 50, 50, 300, 300, true, ImageUtil.RESIZE_MODE_FIT_EXACT));
    // Only a width of 300 is given; with aspect kept the height follows, 100 * 1.5 = 150.
    assertEquals("300x150", size(ImageUtil.resizeBitmap(in, null, 300, 0, 0, 0, true, ImageUtil.RESIZE_MODE_FIT_EXACT)));
    // Mode -1 leaves the size alone but still converts to the asked config.
    assertEquals(Bitmap.Config.RGB_565, ImageUtil.resizeBitmap(in, Bitmap.Config.RGB_565, 0, 0, 0, 0, true, -1).getConfig());
    try {
      // A minimum of 150 above a maximum of 100 cannot be met and is rejected.
      ImageUtil.resizeBitmap(in, null, 150, 150, 100, 100, true, ImageUtil.RESIZE_MODE_FIT_MAX);
      throw new AssertionError("limits that can't be met");
    } catch (IllegalArgumentException expected) {
    }
    // A target width of 0 gives null.
    assertNull(ImageUtil.scaleBitmapTo(in, null, 0, 10));
  }

  @Test
  public void drawablesBecomeBitmapsAndDrawablesOfTheAskedSize() {
    Drawable red = new ColorDrawable(Color.RED);
    Bitmap b = ImageUtil.drawableToBitmap(red, null, 30, 20);
    assertEquals("30x20", size(b));
    // A ColorDrawable fills the whole bitmap, so the centre pixel is red.
    assertEquals(Color.RED, b.getPixel(15, 10));
    Drawable d = activity.getResources().getDrawable(R.drawable.marker);
    assertEquals("48x48", size(ImageUtil.drawableToBitmapMode(d, null, 48, 48, 0, 0, true, ImageUtil.RESIZE_MODE_FIT_MIN)));
    Drawable resized = ImageUtil.resizeDrawable(red, 12, 8);
    assertEquals(12, resized.getIntrinsicWidth());
    assertEquals(8, resized.getIntrinsicHeight());
  }

  @Test
  public void theOverlayTransformationDrawsTheImageFittedOnTheOverlay() {
    Bitmap source = bitmap(64, 32);
    source.eraseColor(Color.BLUE);
    // The output takes the marker's size; the blue source is fitted inside it, and a point two
    // pixels above the centre is expected blue.
    Bitmap out = new OverlayTransformation(false, R.drawable.marker).transform(activity, source);
    Bitmap marker = ImageUtil.decodeResource(activity.getResources(), R.drawable.marker, false);
    assertEquals(size(marker), size(out));
    assertEquals(Color.BLUE, out.getPixel(out.getWidth() / 2, out.getHeight() / 2 - 2));
    // A null source gives null.
    assertNull(new OverlayTransformation(true, R.drawable.marker).transform(activity, null));
  }

  @Test
  public void cacheKeysWithCollidingHashesStayApart() throws Exception {
    // Transformations that differ only in resource id must not be equal, since each keys its own
    // cached result.
    assertNotEquals(new OverlayTransformation(true, 1), new OverlayTransformation(true, 2));
    // 37 * 1 + 0 and 37 * 0 + 37 give the same hash.
    ImageType shifted = new ImageType.TransformedType(1, 0, 0, 0, Bitmap.Config.ARGB_8888, -1, true);
    ImageType lowered = new ImageType.TransformedType(0, 37, 0, 0, Bitmap.Config.ARGB_8888, -1, true);
    assertEquals(shifted.hashCode(), lowered.hashCode());
    // Equal hashes are allowed; equals has to compare the fields themselves, or a cache lookup for
    // one key could return the other's bitmap.
    assertNotEquals(shifted, lowered);
    // "Aa" and "BB" have the same string hash.
    ImageIdentifier aa = new ImageIdentifier(shifted, new URL("http://images.example/Aa.png"));
    ImageIdentifier bb = new ImageIdentifier(shifted, new URL("http://images.example/BB.png"));
    assertEquals(aa.hashCode(), bb.hashCode());
    // The identifiers differ only in URL, so equals must compare the URL rather than rely on the
    // hash.
    assertNotEquals(aa, bb);
  }

}
