/*
 * Model item built from an about node, with a lingual title read from the first meta title and a
 * URL read from the first functionality url.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;

public class About extends ModelItem {

  private String title;
  
  private String url;
  
  public About(Node aboutNode) {
    this.title = getLingualText("im:meta[1]/im:title[1]", aboutNode);
    this.url = XPathUtils.getRequiredStringValue(xpath, "im:functionality[1]/im:url[1]", aboutNode);
  }
  
  public String getUrl() {
    return url;
  }
  
  public String getTitle() {
    return title;
  }
  
}
