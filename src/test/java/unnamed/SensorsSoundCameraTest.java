/*
 * Robolectric tests of sensor, sound and camera helpers, driven through the framework's shadows.
 * Fake accelerometer and magnetometer readings feed OrientationManager with its RotationLayout, an
 * ArchitectView's accuracy listeners, and LowPassFilter. SoundManager downloads through the local
 * proxy and plays through shadow media players. Camera helpers and CameraPreview run against
 * shadow cameras with set orientations and preview sizes. Playback ends only when the looper clock
 * passes the registered duration, so the sound tests wait with waitFor, which advances that clock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.evvivo.architect.ArchitectView;
import com.evvivo.tools.views.CameraPreview;
import com.evvivo.tools.views.RotationLayout;
import com.quabevel.guezz.rijksmuseum.TestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SensorsSoundCameraTest {

  /**
   * A field initializer, so each test method, run on a new instance by JUnit, gets its own resumed
   * activity.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @Test
  public void orientationManagerFeedsItsListenersWhileResumedAndTurnsTheRotationLayout() {
    SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    shadowOf(sm).addSensor(accelerometer);
    shadowOf(sm).addSensor(magnetic);
    OrientationManager manager = new OrientationManager(activity, SensorManager.SENSOR_DELAY_GAME);
    List<float[]> matrices = new ArrayList<>();
    OrientationListener listener = new OrientationListener() {
      public void onAccuracyChanged(int accuracy) {}
      public void onOrientationChanged(int orientation) {}
      public void onSensorChanged(float[] matrix, float[] angles, float azimuth) {
        matrices.add(matrix.clone());
      }
      public void onDisplayChanged(int rotation) {}
    };
    manager.onResume(activity);
    // Resumed without any listener, the manager registers nothing with the sensor service.
    assertTrue(shadowOf(sm).getListeners().isEmpty());
    manager.addSensorListener(listener);
    RotationLayout layout = new RotationLayout(activity);
    layout.setAutorotate(true, manager);
    // An exact 480 by 800 measure and layout clears the pending layout request, so a later request
    // can only come from the rotation.
    layout.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    layout.layout(0, 0, 480, 800);
    assertFalse(layout.isLayoutRequested());
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { 0, 20, -40 }).build());
    // A magnetic reading alone yields no matrix; the accelerometer has to report as well.
    assertTrue(matrices.isEmpty());
    // Gravity along y, the device held upright, gives the first matrix and rotation 0.
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.81f, 0 }).build());
    assertEquals(1, matrices.size());
    assertEquals(0, layout.getCurrentRotation());
    // Gravity moved to the x axis, a quarter turn; after five such readings the layout is expected
    // at rotation 1 with a new layout requested.
    for (int i = 0; i < 5; i++)
      shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 9.81f, 0, 0 }).build());
    assertEquals(1, layout.getCurrentRotation());
    assertTrue(layout.isLayoutRequested());
    manager.onPause(activity);
    // Pausing leaves no listener registered with the sensor service.
    assertTrue(shadowOf(sm).getListeners().isEmpty());
  }

  @Test
  public void theArViewsListenersHearTheCompassAccuracy() {
    SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    shadowOf(sm).addSensor(magnetic);
    ArchitectView view = new ArchitectView(activity, null);
    List<Integer> accuracies = new ArrayList<>();
    ArchitectView.b(view).add(accuracies::add);
    view.onCreate("key");
    view.onResume();
    // The view registers one listener on resume; calling its onAccuracyChanged directly acts like
    // the system reporting compass accuracy.
    SensorEventListener sensors = shadowOf(sm).getListeners().get(0);
    sensors.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
    assertEquals(List.of(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM), accuracies);
  }

  @Test
  public void lowPassFilterMovesByTheShareOfTheChangeOverAlpha() {
    LowPassFilter filter = new LowPassFilter(10);
    // The first call sets the starting state at 0, 0.
    filter.filter(new float[] { 0, 0 });
    float[] out = filter.filter(new float[] { 5, 20 });
    // From 0, a change of 5 with alpha 10 is expected to move the output to 2.5, half the change,
    // while a change of 20 is taken in full.
    assertEquals(2.5f, out[0], 1e-6);
    assertEquals(20f, out[1], 1e-6);
    try {
      // An alpha of 0 is rejected.
      new LowPassFilter(0);
      throw new AssertionError("alpha 0");
    } catch (IllegalArgumentException expected) {
    }
  }

  /**
   * At most 200 rounds of 50 ms on the looper clock, about 10 seconds simulated; the short real
   * sleep lets background threads progress. The final assert fails the test if the condition never
   * held.
   */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  private SoundManager recordingSounds(List<String> events) {
    return new SoundManager(activity, new SoundEventListener() {
      public void onSoundError(String url, int id, String error) { events.add("error " + url); }
      public void onSoundFinishedLoading(String url) { events.add("loaded " + url); }
      public void onSoundFinishedPlaying(String url, int id) { events.add("finished " + id); }
      public void onSoundStartsPlaying(String url, int id, int loops) { events.add("starts " + id + " " + loops); }
    });
  }

  @Test
  public void soundManagerLoadsPlaysRepeatsAndReportsErrors() throws Exception {
    TestSupport.useStandInServer();
    // Synchronized because callbacks append to it while the test polls it.
    List<String> events = Collections.synchronizedList(new ArrayList<>());
    SoundManager sounds = recordingSounds(events);
    sounds.cacheSound("http://images.example/bell.png");
    waitFor(() -> events.contains("loaded http://images.example/bell.png"));
    String chime = "http://images.example/chime.ogg";
    // Registering media info gives the shadow player a 100 ms duration, with no preparation delay,
    // so it finishes once the looper clock passes that.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chime), new ShadowMediaPlayer.MediaInfo(100, 0));
    sounds.playWithLoops(chime, 3);
    waitFor(() -> events.contains("finished 3"));
    // playWithLoops(chime, 3) is expected to start three times with new ids 1, 2 and 3, counting
    // the remaining loops down 2, 1, 0; finished comes only for the last one.
    assertEquals(List.of("loaded http://images.example/bell.png", "starts 1 2", "starts 2 1", "starts 3 0", "finished 3"), events);
    // No media info is registered for this URL, so playing it reports an error.
    sounds.play("http://images.example/unknown.ogg");
    waitFor(() -> events.contains("error http://images.example/unknown.ogg"));
  }

  @Test
  public void soundsCachedTogetherKeepTheirOwnFilesAndAReusedPlayerServesItsNewSoundOnly() throws Exception {
    TestSupport.useStandInServer();
    List<String> events = Collections.synchronizedList(new ArrayList<>());
    SoundManager sounds = recordingSounds(events);
    for (String name : new String[] { "a", "b", "c" })
      sounds.cacheSound("http://images.example/" + name + ".png");
    waitFor(() -> events.size() == 3);
    // Three cached sounds leave three .tmp files in the cache directory, one each, rather than
    // sharing one.
    assertEquals(3, activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".tmp")).length);
    // Ids count up from 1 with each play, so sound id equals the loop index. Each sound lasts 1000
    // ms, so earlier ones may still be playing when the next starts.
    for (int id = 1; id <= 11; id++) {
      String url = "http://images.example/sound" + id + ".ogg";
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
      sounds.play(url);
      String started = "starts " + id + " 0";
      waitFor(() -> events.contains(started));
    }
    // Sound 11 plays on sound 1's player, which stopping sound 1 leaves alone.
    sounds.stopSound(1);
    waitFor(() -> events.contains("finished 11"));
  }

  @Test
  public void theDisplayOrientationMirrorsAFrontCameraAndTurnsAReverseDisplay() {
    Camera.CameraInfo front = new Camera.CameraInfo();
    front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    front.orientation = 270;
    ShadowCamera.addCameraInfo(1, front);
    Camera camera = Camera.open(1);
    CameraUtil.setCameraDisplayOrientation(activity, 1, camera);
    // Front camera at 270 with the display at rotation 0: (270 + 0) % 360 = 270, mirrored to (360
    // - 270) % 360 = 90.
    assertEquals(90, shadowOf(camera).getDisplayOrientation());
    // At rotation 180: (270 + 180) % 360 = 90, mirrored to 270; LegacyCameraHelper reads the
    // display rotation itself.
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
    LegacyCameraHelper.getInstance().setCameraDisplayOrientation(activity, camera);
    assertEquals(270, shadowOf(camera).getDisplayOrientation());
  }

  @Test
  public void cameraPreviewPicksThePreviewSizeAndTurnsTheCameraToTheDisplay() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.orientation = 90;
    ShadowCamera.addCameraInfo(0, info);
    Camera camera = Camera.open();
    Camera.Parameters params = camera.getParameters();
    // The supported list is reset first, so only the three 4:3 sizes below are offered.
    shadowOf(params).initSupportedPreviewSizes();
    for (int[] size : new int[][] { { 640, 480 }, { 960, 720 }, { 1280, 960 } })
      shadowOf(params).addSupportedPreviewSize(size[0], size[1]);
    // Released right away: the preview is only given these parameters here and opens its own
    // camera later.
    camera.release();
    CameraPreview preview = new CameraPreview(activity);
    activity.setContentView(preview);
    preview.setCameraParams(params);
    preview.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
    Camera.Size chosen = ReflectionHelpers.getField(preview, "previewSize");
    // For an 800 by 480 view the 960 wide size is expected; for 2000 by 1000, the 1280 one.
    assertEquals(960, chosen.width);
    preview.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
    chosen = ReflectionHelpers.getField(preview, "previewSize");
    assertEquals(1280, chosen.width);
    // The surface keeps the size worked out from the preview, not the view's own.
    preview.layout(0, 0, 2000, 1000);
    View surface = preview.getChildAt(0);
    // The chosen 4:3 size spread over 2000 wide gives 2000 * 3 / 4 = 1500 high, taller than the
    // 1000 pixel view.
    assertEquals(2000, surface.getWidth());
    assertEquals(1500, surface.getHeight());
    preview.openCamera();
    Camera opened = ReflectionHelpers.getField(preview, "camera");
    assertNotNull(opened);
    // openCamera is expected to start previewing with the chosen 1280 wide size and turn the
    // camera by its 90 degrees, as the display is at rotation 0.
    assertTrue(shadowOf(opened).isPreviewing());
    assertEquals(90, shadowOf(opened).getDisplayOrientation());
    assertEquals(1280, opened.getParameters().getPreviewSize().width);
    preview.closeCamera();
    // closeCamera is expected to stop the preview and release the camera.
    assertTrue(shadowOf(opened).isReleased());
    assertFalse(shadowOf(opened).isPreviewing());
  }

}
