/*
 * Stand-in for the evvivo architect AR SDK, a camera and OpenGL renderer that cannot be had.
 * Receives the architectsdk:// URLs that the AR world page opens.
 */
package com.evvivo.architect;

public interface ArchitectUrlListener {

  boolean urlWasInvoked(String url);

}
