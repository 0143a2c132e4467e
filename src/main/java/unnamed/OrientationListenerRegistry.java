/*
 * Declares how OrientationListener instances are added to a registry and removed from it.
 */
package unnamed;

public interface OrientationListenerRegistry {

	void addSensorListener(OrientationListener listener);

	void removeSensorListener(OrientationListener listener);
}
