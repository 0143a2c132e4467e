package unnamed;

/**
 * Tells the quarter turns, 0 to 3, by which a view draws its content.
 */
public interface RotationProvider {

    /**
     * Multiply by 90 for degrees: 3 means 270.
     */
    public int getCurrentRotation();

}
