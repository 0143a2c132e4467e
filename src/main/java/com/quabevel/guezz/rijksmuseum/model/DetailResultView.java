/*
 * Settings for the single-result view: a lingual title, a required single-result URL, and optional
 * share settings read from im:share.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;

public class DetailResultView extends ModelItem {

  private String title;
  
  private String singleResultUrl;
  
  private String shareMimeType;
  
  private String shareSubject;
  
  public DetailResultView(Node detailNode) {
    this.title = getLingualText("im:title[1]", detailNode);
    this.singleResultUrl = XPathUtils.getRequiredStringValue(xpath, "im:single-result-url[1]", detailNode);
    Node shareNode = XPathUtils.getNode(xpath, "im:share", detailNode);
    // The mime type and subject are read only when im:share exists, so without it both getters
    // return null. Inside im:share the mime type is read as required.
    if (shareNode != null) {
      this.shareMimeType = XPathUtils.getRequiredStringValue(xpath, "im:mime-type", shareNode);
      this.shareSubject = getLingualText("im:subject[1]", shareNode);
    }
  }
  
  public String getSingleResultUrl() {
    return singleResultUrl;
  }
  
  public String getTitle() {
    return title;
  }
  
  public String getShareMimeType() {
    return shareMimeType;
  }

  public String getShareSubject() {
    return shareSubject;
  }
  
}
