/*
 * Turns accelerometer and magnetometer readings into a rotation matrix, orientation angles and an
 * azimuth, and forwards them to registered OrientationListeners along with changes in display
 * orientation, device rotation and magnetic accuracy. The Activity lifecycle callbacks and
 * addSensorListener/removeSensorListener share the running flag and the listeners list to decide
 * when the hardware listener is registered. Sensors are on only while running is true and at least
 * one listener exists. The inner OrientationSensorListener receives sensor events and calls the
 * dispatch methods, which loop over the same listeners list.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the sensor listeners that monitor rotation and orientation.
 */
public class OrientationManager
    implements OrientationListenerRegistry, ActivityLifecycleListener {

    private static final String TAG = "OrientationManager";

    private final Context context;
    private final Display display;
    private final OrientationSensorListener sensorListener;
    private final List<OrientationListener> listeners;
    /**
     * Sampling rate passed to every registerListener call; the constructor accepts only the four
     * SensorManager.SENSOR_DELAY_ constants.
     */
    private final int delay;
    /**
     * Fixed to false in the constructor, so registerSensors registers only the accelerometer and
     * the magnetic field sensor.
     */
    private final boolean gyroscopeEnabled;

    /**
     * True between onResume and onPause or onDestroy; add and remove touch the sensors only while
     * it is set.
     */
    private boolean running;

    public OrientationManager(Context context, int delay) {
      this.context = context;
      running = false;
      listeners = new ArrayList<>();

      // Any other int, including a raw microsecond period, is rejected before the object is built.
      if (delay != SensorManager.SENSOR_DELAY_FASTEST &&
          delay != SensorManager.SENSOR_DELAY_GAME &&
          delay != SensorManager.SENSOR_DELAY_NORMAL &&
          delay != SensorManager.SENSOR_DELAY_UI) {
        throw new IllegalArgumentException(
            "Given delay has to be one of the SensorManager.SENSOR_DELAY_ constants.");
      }
      this.delay = delay;

      // Default display, used to read the current screen rotation.
      display = ((WindowManager) this.context.getSystemService(
          Context.WINDOW_SERVICE)).getDefaultDisplay();

      // The gyroscope is not used.
      gyroscopeEnabled = false;

      sensorListener = new OrientationSensorListener();
    }

    @Override
    public void onCreate(Activity activity) {
       // do nothing
    }

    @Override
    public void onStart(Activity activity) {
      // do nothing
    }

    @Override
    public void onStop(Activity activity) {
      // do nothing
    }

    @Override
    public void onResume(Activity activity) {
      // running must be set before registering, since addSensorListener and removeSensorListener rely on it to
      // decide whether to touch the sensors.
      running = true;
      // With no listeners the sensors stay off until the first addSensorListener call.
      if (!listeners.isEmpty()) {
        registerSensors();
      }
    }

    @Override
    public void onPause(Activity activity) {
      running = false;
      ((SensorManager) context.getSystemService(
          Context.SENSOR_SERVICE)).unregisterListener(sensorListener);
    }

    @Override
    public void onDestroy(Activity activity) {
      // Unregisters only if still running; clearing the listeners afterwards means a later
      // onResume finds the list empty and registers no sensors.
      if (running) {
        running = false;
        ((SensorManager) context.getSystemService(
            Context.SENSOR_SERVICE)).unregisterListener(sensorListener);
      }
      listeners.clear();
    }

    /**
     * Registers sensors to be listened to.
     */
   private void registerSensors() {
    SensorManager sensorManager =
        (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // Both sensors report to the same sensorListener, which tells them apart by sensor type.
    sensorManager.registerListener(
        sensorListener,
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), delay);
    sensorManager.registerListener(
        sensorListener,
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), delay);
    if (gyroscopeEnabled) {
      sensorManager.registerListener(
          sensorListener,
          sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), delay);
    }
   }

    @Override
    public void addSensorListener(OrientationListener listener) {
      // Checked before the add, so sensors are registered only when the count goes from zero to
      // one, not once per listener.
      if (running && listeners.isEmpty()) {
        registerSensors();
      }
      listeners.add(listener);
    }

    @Override
    public void removeSensorListener(OrientationListener listener) {
      // remove returns false for a listener that was never added, so nothing is unregistered; the
      // sensors stop only when the last listener leaves while running.
      if (listeners.remove(listener) && running && listeners.isEmpty()) {
        ((SensorManager) context.getSystemService(
            Context.SENSOR_SERVICE)).unregisterListener(sensorListener);
      }
    }

    // Notifies listeners that the device rotation changed.
    public void dispatchRotationChanged(int rotation) {
      // Iterates the live list, so a listener must not add or remove listeners from inside a
      // callback; the ArrayList iterator would throw ConcurrentModificationException.
      for (OrientationListener listener: listeners) {
        listener.onOrientationChanged(rotation);
      }
    }

    // Notifies listeners that the display orientation changed.
    public void dispatchOrientationChanged(int orientation) {
      for (OrientationListener listener: listeners) {
        listener.onDisplayChanged(orientation);
      }
    }

    // Notifies listeners about a new orientation update.
    public void dispatchOrientationUpdate(float[] matrix,
          float[] angles, float azimuth) {
      for (OrientationListener listener: listeners) {
        listener.onSensorChanged(matrix, angles, azimuth);
      }
    }

    // Notifies listeners that the magnetic field sensor accuracy changed.
    public void dispatchAccuracyChanged(int accuracy) {
      for (OrientationListener listener: listeners) {
        listener.onAccuracyChanged(accuracy);
      }
    }

    /**
     * Monitors sensor events and determines appropriate actions for the
     * {@link OrientationManager}.
     */
    class OrientationSensorListener implements SensorEventListener {
      /**
       * Compared against the filtered accelerometer x and y values to decide when the device has
       * tilted far enough to count as a new rotation.
       */
      private final static float ROTATION_THRESHOLD = 5.8839903f;
      /**
       * Sixteen floats, so getRotationMatrix fills the 4x4 form that android.opengl.Matrix can use
       * directly.
       */
      private final float[] rotationMatrix = new float[16];
      /**
       * Not final because the ROTATION_0 case replaces it with a clone of rotationMatrix instead
       * of remapping into it.
       */
      private float[] remappedMatrix = new float[16];

      private final float[] rotatedMatrix = new float[16];
      private final float[] inclinationMatrix = new float[16];
      private final float[] orientationAngles = new float[3];

      /**
       * Last device rotation as a Surface constant; it is kept while the device lies too flat for
       * any axis to pass the threshold.
       */
      private int rotation = 0;
      /**
       * Starts at ROTATION_0, so a display already at ROTATION_0 on the first event reports no
       * orientation change.
       */
      private int lastOrientation = 0;
      /**
       * Starts at -1, so the first magnetic accuracy value other than -1 is dispatched.
       */
      private int lastAccuracy = -1;
      private double azimuth;

      /**
       * Both stay null until their sensor's first event; onSensorChanged waits for both.
       */
      private float[] geomagneticValues;
      private float[] accelerometerValues;

      /**
       * Separate filters keep each sensor's history apart.
       */
      private final LowPassFilter magneticFilter = new LowPassFilter(25);
      private final LowPassFilter accelerometerFilter = new LowPassFilter(25);

      public OrientationSensorListener() {
      }

      /**
       * x is tested before y, so a strong sideways tilt wins over forward tilt; the result depends
       * on the current display orientation, e.g. values[0] = 7 with orientation ROTATION_0 gives
       * ROTATION_90, while values[1] = 9 with orientation ROTATION_90 gives ROTATION_270.
       */
      private int adjustRotation(float[] values, int orientation, int rotation) {
        if (values[0] > ROTATION_THRESHOLD) {
          switch (orientation) {
            case Surface.ROTATION_90:
              rotation = Surface.ROTATION_0;
              break;
            case Surface.ROTATION_180:
              rotation = Surface.ROTATION_270;
              break;
            case Surface.ROTATION_270:
              rotation = Surface.ROTATION_180;
              break;
            case Surface.ROTATION_0:
            default:
              rotation = Surface.ROTATION_90;
              break;
          }
        } else if (values[0] < -ROTATION_THRESHOLD) {
          switch (orientation) {
            case Surface.ROTATION_90:
              rotation = Surface.ROTATION_180;
              break;
            case Surface.ROTATION_180:
              rotation = Surface.ROTATION_90;
              break;
            case Surface.ROTATION_270:
              rotation = Surface.ROTATION_0;
              break;
            case Surface.ROTATION_0:
            default:
              rotation = Surface.ROTATION_270;
              break;
          }
        } else if (values[1] > ROTATION_THRESHOLD) {
          switch (orientation) {
            case Surface.ROTATION_90:
              rotation = Surface.ROTATION_270;
              break;
            case Surface.ROTATION_180:
              rotation = Surface.ROTATION_180;
              break;
            case Surface.ROTATION_270:
              rotation = Surface.ROTATION_90;
              break;
            case Surface.ROTATION_0:
            default:
              rotation = Surface.ROTATION_0;
              break;
          }
        } else if (values[1] < -ROTATION_THRESHOLD) {
          switch (orientation) {
            case Surface.ROTATION_90:
              rotation = Surface.ROTATION_90;
              break;
            case Surface.ROTATION_180:
              rotation = Surface.ROTATION_0;
              break;
            case Surface.ROTATION_270:
              rotation = Surface.ROTATION_270;
              break;
            case Surface.ROTATION_0:
            default:
              rotation = Surface.ROTATION_180;
              break;
          }
        }
        // Otherwise keep the current rotation.
        return rotation;
      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only magnetometer accuracy is forwarded, and a repeated value is dropped, so listeners
        // hear each change once.
        if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) {
          return;
        }
        if (accuracy == this.lastAccuracy) {
          return;
        }
        this.lastAccuracy = accuracy;
        dispatchAccuracyChanged(accuracy);
      }

      @Override
      public synchronized void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
          case Sensor.TYPE_ACCELEROMETER:
            // Cloned so the filter works on an array owned by this listener rather than the
            // event's values array.
            accelerometerValues = accelerometerFilter.filter(event.values.clone());
            break;
          case Sensor.TYPE_MAGNETIC_FIELD:
            geomagneticValues = magneticFilter.filter(event.values.clone());
            break;
          default:
            // Other sensor types leave the cached values untouched and cause no dispatch.
            return;
        }
        if (geomagneticValues == null || accelerometerValues == null) {
          // Don't have both sensor's values yet.
          return;
        }
        SensorManager.getRotationMatrix(rotationMatrix,
          inclinationMatrix, accelerometerValues, geomagneticValues);
        // Angles come from the matrix before remapping, so they stay in the device's natural axes.
        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        int orientation = display.getOrientation();
        // Remaps the matrix so its axes follow the current screen rotation; the unmapped
        // rotationMatrix is still what getOrientation used above.
        switch (orientation) {
          case Surface.ROTATION_90:
            SensorManager.remapCoordinateSystem(rotationMatrix,
                SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
            break;
          case Surface.ROTATION_180:
            SensorManager.remapCoordinateSystem(rotationMatrix,
                SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Y, remappedMatrix);
            break;
          case Surface.ROTATION_270:
            SensorManager.remapCoordinateSystem(rotationMatrix,
                SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix);
            break;
          case Surface.ROTATION_0:
          default:
            // Cloned rather than shared so rotationMatrix and remappedMatrix stay separate arrays
            // after this case.
            remappedMatrix = rotationMatrix.clone();
            break;
        }
        int lastRotation = rotation;
        // Passes the old rotation in so adjustRotation can return it unchanged when no axis passes
        // the threshold.
        rotation = adjustRotation(accelerometerValues, orientation, rotation);
        boolean rotationChanged = rotation != lastRotation;
        boolean orientationChanged = orientation != lastOrientation;
        lastOrientation = orientation;

        // Rotates 90 degrees about the x axis before deriving the viewing direction.
        Matrix.rotateM(rotatedMatrix, 0, remappedMatrix, 0, 90, 1, 0, 0);
        float[] cameraVector = new float[4];
        float[] start = {0, 0, -1, 0};
        // Multiplying the direction (0, 0, -1, 0) yields the negated third column of
        // rotatedMatrix; w = 0 means no translation is applied.
        Matrix.multiplyMV(cameraVector, 0, rotatedMatrix, 0, start, 0);
        // Picks the components matching the device rotation; atan2 gives an azimuth in radians
        // from -pi to pi, e.g. ROTATION_0 with x = 0 and -z > 0 gives 0.
        switch (rotation) {
          case Surface.ROTATION_90:
            azimuth = Math.atan2(-cameraVector[1], -cameraVector[2]);
            break;
          case Surface.ROTATION_180:
            azimuth = Math.atan2(-cameraVector[0], -cameraVector[2]);
            break;
          case Surface.ROTATION_270:
            azimuth = Math.atan2(cameraVector[1], -cameraVector[2]);
            break;
          case Surface.ROTATION_0:
          default:
            azimuth = Math.atan2(cameraVector[0], -cameraVector[2]);
            break;
        }
        if (orientationChanged) {
          // lastOrientation was already set to the current orientation, so listeners receive the
          // new value.
          dispatchOrientationChanged(lastOrientation);
        }
        // Listeners get the listener's own arrays, which the next event overwrites; a listener
        // that keeps them must copy them.
        dispatchOrientationUpdate(rotatedMatrix,
            orientationAngles, (float) azimuth);
        if (rotationChanged) {
          // Sent after the update, so a listener handling the new rotation has already seen the
          // matching matrix and azimuth.
          dispatchRotationChanged(rotation);
        }
      }
    }
}
