/*
 * User-input criterion for a location. It reads an optional default as "lat,lon", a voice-to-text
 * flag, an optional bounding box and a country code. It also holds a location name set from
 * outside. That name is cleared on reset, or when the value is set to null.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.StringUtils;
import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;

public class LocationUserInputCriterion extends UserInputCriterion {
  
  private String locationName;
  
  private String defaultValue;
  
  private boolean voiceToText;
  
  private boolean hasBoundingBox;
  
  private double lowerLeftLat;
  
  private double lowerLeftLon;
  
  private double upperRightLat;
  
  private double upperRightLon;
  
  private String countryCode;
  
  public LocationUserInputCriterion(Node criterionNode) {
    super(criterionNode);
    String lat = XPathUtils.getStringValue(xpath, "im:default/im:latitude", userInputNode, null);
    String lon = XPathUtils.getStringValue(xpath, "im:default/im:longitude", userInputNode, null);
    // The default is built only when both parts pass isNotBlank. For example, 52.37 and 4.89 give
    // "52.37,4.89"; otherwise the default stays null.
    if (StringUtils.isNotBlank(lat) && StringUtils.isNotBlank(lon))
      this.defaultValue = lat + "," + lon; 
    this.voiceToText = XPathUtils.getBooleanValue(xpath, "im:voice-to-text", userInputNode, false);
    Node boundingBoxNode = XPathUtils.getNode(xpath, "im:bounding-box", userInputNode);
    // Without a bounding box, hasBoundingBox stays false and the four corners keep Java's default
    // of 0.0, so check hasBoundingBox before reading them.
    if (boundingBoxNode != null) {
      hasBoundingBox = true;
      // -1 is passed as the fallback for each corner coordinate.
      this.lowerLeftLat = XPathUtils.getDoubleValue(xpath, "im:lower-left/im:latitude", boundingBoxNode, -1L);
      this.lowerLeftLon = XPathUtils.getDoubleValue(xpath, "im:lower-left/im:longitude", boundingBoxNode, -1L);
      this.upperRightLat = XPathUtils.getDoubleValue(xpath, "im:upper-right/im:latitude", boundingBoxNode, -1L);
      this.upperRightLon = XPathUtils.getDoubleValue(xpath, "im:upper-right/im:longitude", boundingBoxNode, -1L);  
    }
    this.countryCode = XPathUtils.getStringValue(xpath, "im:country-code", userInputNode, null);
  }
  
  @Override
  public String getDefaultValue() {
    return this.defaultValue;
  }
  
  public String getLocationName() {
    return locationName;
  }
  
  public void setLocationName(String locationName) {
    this.locationName = locationName;
  }
  
  public double getLowerLeftLat() {
    return lowerLeftLat;
  }
  
  public double getLowerLeftLon() {
    return lowerLeftLon;
  }
  
  public double getUpperRightLat() {
    return upperRightLat;
  }
  
  public double getUpperRightLon() {
    return upperRightLon;
  }
  
  public String getCountryCode() {
    return countryCode;
  }
  
  public boolean hasBoundingBox() {
    return this.hasBoundingBox;
  }
  
  public boolean isVoiceToText() {
    return this.voiceToText;
  }
  
  @Override
  public void resetValues() {
    // The name is cleared before the parent resets its values.
    setLocationName(null);
    super.resetValues();
  }

  @Override
  public void setValue(String value) {
    // Only a null value clears the location name; a non-null value leaves the current name as it
    // is.
    if (value == null)
      setLocationName(null);
    super.setValue(value);
  }
  
}
