/*
 * Smooths successive float arrays element by element, keeping the last output as state. Each step
 * moves toward the input by a fraction equal to the distance divided by alpha, capped at 1, so
 * small changes are damped and jumps of alpha or more pass through at once.
 */
package unnamed;

public class LowPassFilter {

    private int alpha;

    // Properties
    private float[] filteredValues;


    public int getAlpha() {
        return this.alpha;
    }

    public void setAlpha(int newAlpha) {
        if (newAlpha < 1 || newAlpha > 360) {
            throw new IllegalArgumentException("Alpha need to be between 1 and 360");
        }

        this.alpha = newAlpha;
    }


    public LowPassFilter(int newAlpha) throws IllegalArgumentException {
        if (newAlpha < 1 || newAlpha > 360) {
            throw new IllegalArgumentException("Alpha need to be between 1 and 360");
        }

        alpha = newAlpha;
    }

    public float[] filter(float[] values) throws IllegalArgumentException {

        // The first array becomes the stored state itself, so the first call returns it unchanged
        // and later calls update and return that same array.
        if (filteredValues == null) {
            filteredValues = values;
        }

        if (values.length != filteredValues.length) {
            throw new IllegalArgumentException("Length of value-array wrong size. is: "
                    + values.length
                    + ", should be: " + filteredValues.length);
        }

        for (int i = 0; i < values.length; i++) {
            float factor = (values[i] - filteredValues[i]) / alpha;

            if (factor < 0) {
                factor = -factor;
            }

            if (factor > 1) {
                factor = 1;
            }
            // Example: alpha 10, state 0, input 5 gives factor 0.5 and output 2.5; input 20 gives
            // factor 1 and output 20.
            filteredValues[i] += factor * (values[i] - filteredValues[i]);

        }

        return filteredValues;
    }


}
