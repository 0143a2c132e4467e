/*
 * Stand-in for the evvivo architect AR SDK, a camera and OpenGL renderer that cannot be had.
 * Told when the compass accuracy changes.
 */
package com.evvivo.architect;

public interface SensorAccuracyChangeListener {

  void onCompassAccuracyChanged(int accuracy);

}
