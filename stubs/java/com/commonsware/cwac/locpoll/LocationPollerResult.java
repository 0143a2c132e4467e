/*
 * Stand-in for the CommonsWare cwac-locpoll library, which no registry serves: reads the fix that
 * LocationPoller hands on in its broadcast's extras.
 */
package com.commonsware.cwac.locpoll;

import android.location.Location;
import android.os.Bundle;

public class LocationPollerResult {

  private final Bundle extras;

  public LocationPollerResult(Bundle extras) {
    this.extras = extras;
  }

  public Location getLocation() {
    return extras == null ? null : (Location) extras.getParcelable(LocationPoller.EXTRA_LOCATION);
  }

}
