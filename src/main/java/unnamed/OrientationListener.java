package unnamed;

/**
 * Receives accuracy, orientation, raw sensor data and display rotation changes from the sensor
 * code.
 */
public interface OrientationListener {
    /**
     * Creates callback event when an accuracy change occurs
     */
    public void onAccuracyChanged(int accuracy);

    /**
     * Creates callback event when an orientation change occurs
     *
     * @param orientation in degrees that have been calculated by data from sensors
     */
    public void onOrientationChanged(int orientation);

    /**
     * Creates callback event with sensor raw data
     *
     * @param rotationMatrix    published rotation matrix, calculated by data from sensors
     */
    public void onSensorChanged(float[] rotationMatrix, float[] orientationAngles, float azimuth);

    /**
     * Creates callback event when the received sensor's data do not match on sensors available on screen
     */
    public void onDisplayChanged(int rotation);
}
