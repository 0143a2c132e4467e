/*
 * Relays sensor callbacks to an ArchitectView through its static accessors. Rotation matrices,
 * display changes and compass accuracy are passed on, and orientation changes are ignored.
 */
package unnamed;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.SensorAccuracyChangeListener;

public class ArchitectSensorAdapter implements OrientationListener {

	final ArchitectView view;

	public ArchitectSensorAdapter(ArchitectView view) {
		this.view = view;
	}

	@Override
	public void onOrientationChanged(int newOrientation) {
	}

	@Override
	public void onSensorChanged(float[] rotationMatrix,
			float[] orientationAngles, float azimuth) {

		// Only the rotation matrix is forwarded; the orientation angles and azimuth are dropped.
		ArchitectView.a(view).onDeviceAlignmentChanged(rotationMatrix);
	}

	@Override
	public void onDisplayChanged(int degree) {
		ArchitectView.c(view).a();
	}

	@Override
	public void onAccuracyChanged(int accuracy) {
		// Every accuracy listener gets the same value, in the order ArchitectView.b yields them.
		for (final SensorAccuracyChangeListener accuracyChangeListener : ArchitectView.b(view)) {
			accuracyChangeListener.onCompassAccuracyChanged(accuracy);
		}
	}
}
