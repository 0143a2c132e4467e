/*
 * Broadcast receiver that takes each location-poll result and stores its fix in the application's
 * GPS or network slot, chosen by the fix's provider. Fixes from any other provider are dropped.
 * After that it empties either slot whose fix has grown too old.
 */
package com.quabevel.guezz.rijksmuseum.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.commonsware.cwac.locpoll.LocationPollerResult;

import java.util.Date;

public class LocationReceiver extends BroadcastReceiver {
  
  /**
   * 1000 * 60 * 2 = 120000 ms.
   */
  private static final long LOCATION_STALE_TIMEOUT = 1000 * 60 * 2; // 2 minutes
  
  /*
   * Returns if the location for a given provider is older than
   * LOCATION_STALE_TIMEOUT milliseconds
   */
  public boolean isLocationStale(Location loc) {
    boolean stale = false;
    if (loc != null) {
      Date now = new Date();
      long nowTime = now.getTime();
      long locTime = loc.getTime();
      // The test is strictly greater: a fix 120000 ms old is still fresh, while one 120001 ms old
      // is stale. A null location counts as fresh, so a slot that is already empty is left alone.
      stale = (nowTime - locTime > LOCATION_STALE_TIMEOUT);
    }
    return stale;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle extras = intent.getExtras();
    LocationPollerResult result = new LocationPollerResult(extras);
    Location loc = result.getLocation();
    if (loc != null) {
      String provider = result.getLocation().getProvider();
      if (provider.equals(LocationManager.GPS_PROVIDER))
        GuezzApplication.get().setCurrentGPSLocation(loc);
      else if (provider.equals(LocationManager.NETWORK_PROVIDER))
        GuezzApplication.get().setCurrentNetworkLocation(loc);
    }
    // These checks run on every broadcast, even one without a new fix, so an old slot is cleared
    // on the next poll.
    if (isLocationStale(GuezzApplication.get().getCurrentGPSLocation()))
      GuezzApplication.get().setCurrentGPSLocation(null);
    if (isLocationStale(GuezzApplication.get().getCurrentNetworkLocation()))
      GuezzApplication.get().setCurrentNetworkLocation(null);

  }
}
