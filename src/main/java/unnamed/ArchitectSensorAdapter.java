package unnamed;

import com.evvivo.architect.ArchitectView;
import com.evvivo.architect.SensorAccuracyChangeListener;

import java.util.List;

/**
 * Forwards OrientationListener callbacks to the given ArchitectView.
 */
public class ArchitectSensorAdapter implements OrientationListener {

	final ArchitectView view;

	public ArchitectSensorAdapter(ArchitectView view) {
		this.view = view;
	}

	/**
	 * Orientation changes are ignored.
	 */
	@Override
	public void onOrientationChanged(int newOrientation) {
	}

	@Override
	public void onSensorChanged(float[] rotationMatrix,
			float[] inclinationMatrix, float heading) {

		// Only the rotation matrix is forwarded; the inclination matrix and heading are dropped.
		ArchitectView.a(view).onDeviceAlignmentChanged(rotationMatrix);
	}

	@Override
	public void onDisplayChanged(int degree) {
		ArchitectView.c(view).a();
	}

	@Override
	public void onAccuracyChanged(int accuracy) {
		for (final SensorAccuracyChangeListener accuracyChangeListener : (List<SensorAccuracyChangeListener>) ArchitectView.b(view)) {
			accuracyChangeListener.onCompassAccuracyChanged(accuracy);
		}
	}
}
