/*
 * Stand-in for the CommonsWare cwac-locpoll library, which no registry serves: a receiver that asks
 * Android's LocationManager for one fix from each named provider and broadcasts each fix, in the
 * extra EXTRA_LOCATION, with the intent given in EXTRA_INTENT.
 */
package com.commonsware.cwac.locpoll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationPoller extends BroadcastReceiver {

  public static final String EXTRA_INTENT = "com.commonsware.cwac.locpoll.EXTRA_INTENT";
  public static final String EXTRA_PROVIDERS = "com.commonsware.cwac.locpoll.EXTRA_PROVIDERS";
  public static final String EXTRA_LOCATION = "com.commonsware.cwac.locpoll.EXTRA_LOCATION";

  private static final List<LocationListener> pending = new ArrayList<LocationListener>();

  @Override
  public void onReceive(final Context context, Intent intent) {
    final Intent target = intent.getParcelableExtra(EXTRA_INTENT);
    String[] providers = intent.getStringArrayExtra(EXTRA_PROVIDERS);
    final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (target == null || providers == null)
      return;
    for (String provider : providers) {
      LocationListener listener = new LocationListener() {
        public void onLocationChanged(Location location) {
          locationManager.removeUpdates(this);
          synchronized (pending) {
            pending.remove(this);
          }
          context.sendBroadcast(new Intent(target).putExtra(EXTRA_LOCATION, location));
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
      };
      synchronized (pending) {
        pending.add(listener);
      }
      // No timeout here, unlike cwac-locpoll, which broadcasts an error after a set time; a
      // provider that never answers keeps its listener until stop().
      locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
    }
  }

  /**
   * Drops the requests that have not had their fix yet.
   */
  public static void stop(Context context) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    synchronized (pending) {
      for (LocationListener listener : pending)
        locationManager.removeUpdates(listener);
      pending.clear();
    }
  }

}
