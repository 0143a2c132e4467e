/*
 * Robolectric tests, run with native graphics so bitmaps hold real pixels, of helpers that draw
 * text and circle textures into 256 by 256 pixel arrays. They also read asset files, load images
 * for a callback interface, open a video player activity, lay out a branding overlay, and compute
 * MD5 digests and multiply-by-37 hash combinations. Expected texture pixels come from raw(), which
 * yields a colour as copyPixelsToBuffer stores it rather than as the ARGB int from Color.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.evvivo.architect.BitmapDataWithSize;
import com.evvivo.architect.ImageResourceInterface;
import com.evvivo.architect.StyleOptionsCircle;
import com.evvivo.architect.StyleOptionsFont;
import com.evvivo.tools.activities.MediaPlayerActivity;
import com.quabevel.guezz.rijksmuseum.TestSupport;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArchitectUtilsTest {

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /** A colour as a texture holds it: a pixel of the host's bitmaps, copied out as one int. */
  private static int raw(int color) {
    // copyPixelsToBuffer copies the bitmap's memory as stored, so the int read back can differ in
    // byte order from the ARGB colour passed to eraseColor.
    Bitmap one = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    one.eraseColor(color);
    java.nio.IntBuffer pixel = java.nio.IntBuffer.allocate(1);
    one.copyPixelsToBuffer(pixel);
    return pixel.get(0);
  }

  @Test
  public void textAndCircleTexturesAreDrawnWithTheirStyle() {
    assertNull(ArchitectUtils.createTextBitmap("Night", null));
    BitmapDataWithSize text = ArchitectUtils.createTextBitmap("Night", new StyleOptionsFont(Color.WHITE, 1, Color.BLACK));
    // The pixel array is the whole 256 by 256 texture, while width and height give only the drawn
    // area inside it.
    assertEquals(256 * 256, text.getPixels().length);
    assertTrue(text.getWidth() > 0 && text.getWidth() <= 256);
    assertTrue(text.getHeight() > 0 && text.getHeight() <= 256);
    // Index 255 * 256 + 255 is row 255, column 255, the bottom-right corner outside the text,
    // expected in the third style argument, black.
    assertEquals(raw(Color.BLACK), text.getPixels()[255 * 256 + 255]);
    boolean white = false;
    // Only the drawn area is scanned, row by row with a stride of 256, for at least one pixel in
    // the text colour.
    for (int y = 0; y < text.getHeight(); y++)
      for (int x = 0; x < text.getWidth(); x++)
        white |= text.getPixels()[y * 256 + x] == raw(Color.WHITE);
    assertTrue(white);

    int[] circle = ArchitectUtils.createCircleBitmap(new StyleOptionsCircle(Color.RED, 255, Color.BLUE, 255, 10));
    // Index 128 * 256 + 128 is the centre, expected red; index 0 is the top-left corner outside
    // the circle, expected transparent; 128 * 256 + 2 is near the left edge, expected in the blue
    // outline colour.
    assertEquals(raw(Color.RED), circle[128 * 256 + 128]);
    assertEquals(0, circle[0]);
    assertEquals(raw(Color.BLUE), circle[128 * 256 + 2]);
    assertNull(ArchitectUtils.createCircleBitmap(null));
  }

  @Test
  public void assetFilesReadAsText() {
    assertTrue(ArchitectUtils.readAssetFile("arworld.html", activity).contains("function newData(json)"));
    // A missing asset gives an empty string, not an exception.
    assertEquals("", ArchitectUtils.readAssetFile("missing.txt", activity));
  }

  @Test
  public void loadImageForInterfaceHandsOverThePixelsOrTheError() throws Exception {
    TestSupport.useStandInServer();
    ImageUtil.reset();
    View shown = new View(activity);
    activity.setContentView(shown);
    List<String> events = new ArrayList<>();
    ImageResourceInterface images = new ImageResourceInterface() {
      public boolean finishedLoadingImage(long id, int width, int height, byte[] pixels, int length, boolean bigEndian) {
        events.add(id + " " + width + "x" + height + " " + length);
        return true;
      }
      public void errorLoadingImage(long id, String message) {
        events.add(id + " " + message);
      }
    };
    // An address that cannot be parsed is reported at once, before any waiting.
    ArchitectUtils.loadImageForInterface(9, "not a url", images, null, activity, shown);
    assertEquals(Arrays.asList("9 Malformed URL"), events);
    ArchitectUtils.loadImageForInterface(7, "http://images.example/thumbs/SK-C-5.png", images, null, activity, shown);
    ArchitectUtils.loadImageForInterface(8, "http://images.example/none.gif", images, null, activity, shown);
    // The 32 by 32 image arrives as 4096 bytes, 32 * 32 pixels at 4 bytes each; the missing GIF
    // produces the error message instead.
    TestSupport.waitUntil(() -> events.contains("7 32x32 4096") && events.contains("8 Error, image could not be loaded"));
    // The malformed address is reported once and loads nothing.
    assertEquals(3, events.size());
    assertFalse(ImageUtil.failedUrls.contains(null));
    // Only the one image that decoded is kept in the interface's bitmaps.
    assertEquals(1, images.bitmaps.size());
  }

  @Test
  public void playVideoInActivityOpensTheMediaPlayerWithTheVideo() {
    ArchitectUtils.playVideoInActivity(activity, "http://images.example/tour.mp4");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(MediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
    // The address travels URL-encoded in the mediaUri extra; the player is expected to decode it
    // before giving it to its VideoView.
    assertEquals("http%3A%2F%2Fimages.example%2Ftour.mp4", intent.getStringExtra("mediaUri"));
    MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
    // The VideoView is the first child of the activity's content frame.
    VideoView video = (VideoView) ((FrameLayout) player.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("http://images.example/tour.mp4", shadowOf(video).getVideoURIString());
  }

  @Test
  public void brandingFallsBackWhenItsImagesAreMissingOrAltered() {
    FrameLayout target = new FrameLayout(activity);
    target.addView(new View(activity));
    target.setVisibility(View.GONE);
    // With its images unavailable, the overlay is expected to clear the target's children and make
    // it visible again. The second call, with the flags swapped, clears it too.
    BrandingOverlay.showOverlay(activity, target, true, false);
    assertEquals(0, target.getChildCount());
    assertEquals(View.VISIBLE, target.getVisibility());
    target.addView(new View(activity));
    BrandingOverlay.showOverlay(activity, target, false, true);
    assertEquals(0, target.getChildCount());
  }

  @Test
  public void hashUtilDigestsAndCombines() throws Exception {
    assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.md5Hex("abc"));
    assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.md5HexOfStream(new ByteArrayInputStream("abc".getBytes())));
    // Worked number: 23 * 37 + 5 = 851 + 5 = 856 is the expected hashInt of 5 from SEED.
    assertEquals(23 * 37 + 5, HashUtil.hashInt(HashUtil.SEED, 5));
    // hashObject over an int array is expected to fold the elements in order with hashInt,
    // starting from the given seed.
    assertEquals(HashUtil.hashInt(HashUtil.hashInt(23, 1), 2), HashUtil.hashObject(23, new int[] { 1, 2 }));
    // 1L << 32 has 1 in its high half and 0 in its low half; it is expected to hash like the int
    // 1.
    assertEquals(HashUtil.hashInt(23, 1), HashUtil.hashLong(23, 1L << 32));
  }

}
