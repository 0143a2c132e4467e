/*
 * Converts coordinates between Android Location and Address, Maps GeoPoint, comma-joined strings
 * and integer microdegrees (degrees times E6), and adds distance and reverse-geocoding helpers.
 * Conversions to GeoPoint go through toDegreesE6, and conversions back go through toDegrees.
 */
package com.quabevel.guezz.rijksmuseum.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;

public class GeoUtils {

  /**
   * Microdegree scale: 52.36 degrees is 52360000.
   */
  public static final int E6 = 1000000;

  public static String toLatLonE6String(GeoPoint gp) {
    return gp.getLatitudeE6() + "," + gp.getLongitudeE6();
  }

  public static String toLatLonE6String(Location loc) {
    return toDegreesE6(loc.getLatitude()) + "," + toDegreesE6(loc.getLongitude());
  }
  
  public static String toLatLonString(Location loc) {
    return loc.getLatitude() + "," + loc.getLongitude();
  }
  
  public static String toLatLonString(Address location) {
    return location.getLatitude() + "," + location.getLongitude();
  }
  
  public static String toLatLonE6String(Address location) {
    return toDegreesE6(location.getLatitude()) + "," + toDegreesE6(location.getLongitude());
  }

  public static GeoPoint toGeoPoint(Location loc) {
    int latE6 = toDegreesE6(loc.getLatitude());
    int lonE6 = toDegreesE6(loc.getLongitude());
    return new GeoPoint(latE6, lonE6);
  }
  
  public static Location toLocation(GeoPoint gp) {
    Location loc = new Location("");
    loc.setLatitude(GeoUtils.toDegrees(gp.getLatitudeE6()));
    loc.setLongitude(GeoUtils.toDegrees(gp.getLongitudeE6()));
    return loc;
  }

  public static GeoPoint toGeoPoint(Address location) {
    int latE6 = toDegreesE6(location.getLatitude());
    int lonE6 = toDegreesE6(location.getLongitude());
    return new GeoPoint(latE6, lonE6);
  }
  
  /**
   * Takes the first number as the GeoPoint's latitude argument and the second as its longitude, so
   * "52.36,4.88" gives 52360000 and 4880000. Fewer than two parts, or a part that is not a number,
   * throws an unchecked exception.
   */
  public static GeoPoint toGeoPoint(String location) {
    String[] point = location.split(",");
    double longitude = Double.parseDouble(point[0]);
    double latitude = Double.parseDouble(point[1]);
    return new GeoPoint(toDegreesE6(longitude), toDegreesE6(latitude));
  }
  
  /**
   * Rounds rather than truncates, so 4.8800006 degrees gives 4880001.
   */
  public static int toDegreesE6(double degrees) {
    return (int)Math.round(degrees * E6);
  }

  /**
   * Division in double keeps the fraction: 4880000 becomes 4.88.
   */
  public static double toDegrees(int degreesE6) {
    return degreesE6 / (double)E6;
  }

  /**
   * Only the first slot is read; distanceBetween puts the distance in meters there and bearings in
   * the other two.
   */
  public static float distanceInMeters(GeoPoint p1, GeoPoint p2) {
    float[] results = new float[3];
    Location.distanceBetween(p1.getLatitudeE6() / 1E6, p1.getLongitudeE6() / 1E6, p2.getLatitudeE6() / 1E6,
        p2.getLongitudeE6() / 1E6, results);
    return results[0];
  }

  /**
   * Arguments are microdegrees. Returns the first match's address lines joined with ", ", or an
   * empty string when nothing matches or the lookup throws IOException, which is only logged.
   */
  public static String getAddressString(Context context, int latitude, int longitude) {
    StringBuilder sb = new StringBuilder();
    Geocoder geocoder = new Geocoder(context);
    double latitudeDegrees = latitude / 1E6;
    double longitudeDegrees = longitude / 1E6;
    try {
      List<Address> addresses = geocoder.getFromLocation(latitudeDegrees, longitudeDegrees, 1);
      if (addresses != null && !addresses.isEmpty()) {
        Address returnedAddress = addresses.get(0);
        // getMaxAddressLineIndex() returns the last index, not the number of lines
        int addLineNr = returnedAddress.getMaxAddressLineIndex() + 1;
        for (int i = 0; i < addLineNr; i++) {
          sb.append(returnedAddress.getAddressLine(i)).append(i < addLineNr - 1 ? ", " : "");
        }
      }
    } catch (IOException e) { 
      Log.e("Guezz", e.getMessage());
    }
    return sb.toString();
  }
  
  /**
   * Reads latitude then longitude and trims spaces, so " 52.36 , 4.88" gives {52.36, 4.88}.
   */
  public static double[] toDegrees(String location) {
    String[] point = location.split(",");
    double latitude = Double.parseDouble(point[0].trim());
    double longitude = Double.parseDouble(point[1].trim());
    return new double[] { latitude, longitude };
  }
  
}
