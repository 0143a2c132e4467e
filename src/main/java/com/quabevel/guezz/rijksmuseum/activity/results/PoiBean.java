/*
 * Holds one point of interest as text fields and coordinates, and turns it into a JSON object with
 * one key per field. The distance is kept as the text it was given and is not computed here.
 */
package com.quabevel.guezz.rijksmuseum.activity.results;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One point of the augmented reality view.
 */
public class PoiBean {

  private String id;
  private String title;
  private String distance;
  private double latitude;
  private double longitude;
  private String imageUrl;
  private String customInfo1;
  private String customInfo2;

  public PoiBean(String id, String title, String distance, double latitude, double longitude, String imageUrl,
      String customInfo1, String customInfo2) {
    this.id = id;
    this.title = title;
    this.distance = distance;
    this.latitude = latitude;
    this.longitude = longitude;
    this.imageUrl = imageUrl;
    this.customInfo1 = customInfo1;
    this.customInfo2 = customInfo2;
  }

  public String getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public String getLocation() {
    // Joins the two doubles with a comma; e.g. 52.36 and 4.885 give "52.36,4.885".
    return latitude + "," + longitude;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getCustomInfo1() {
    return customInfo1;
  }

  public String getCustomInfo2() {
    return customInfo2;
  }

  public JSONObject toJSONObject() throws JSONException {
    JSONObject json = new JSONObject();
    // JSONObject.put with a null value removes the key, so a null field is absent from the result
    // rather than present as null.
    json.put("id", id);
    json.put("title", title);
    json.put("distance", distance);
    // A NaN or infinite coordinate makes put throw JSONException.
    json.put("latitude", latitude);
    json.put("longitude", longitude);
    json.put("imageUrl", imageUrl);
    json.put("customInfo1", customInfo1);
    json.put("customInfo2", customInfo2);
    return json;
  }

}
