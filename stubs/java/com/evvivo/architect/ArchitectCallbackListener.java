/*
 * Stand-in for the evvivo architect AR SDK, a camera and OpenGL renderer that cannot be had.
 * Receives the JavaScript alerts of the AR world page.
 */
package com.evvivo.architect;

public interface ArchitectCallbackListener {

  void onJsAlert(String message);

}
