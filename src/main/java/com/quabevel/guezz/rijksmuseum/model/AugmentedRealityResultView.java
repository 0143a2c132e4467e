/*
 * Result view for augmented reality. On top of what ResultView reads, it adds an optional
 * placeholder image URL and up to two custom info field names, each read with null as its
 * fallback.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;

public class AugmentedRealityResultView extends ResultView {
  
  private String noImageAvailableUrl;
  
  private String customInfoFieldName1;
  
  private String customInfoFieldName2;
  
  public AugmentedRealityResultView(Node arResultViewNode) {
    super(arResultViewNode);

    this.noImageAvailableUrl = XPathUtils.getStringValue(xpath, "im:no-image-available-url", arResultViewNode, null);
    
    // The field names are read only inside an im:custom-info node, so without one both stay null.
    // Name 1 comes from the first im:field-name and name 2 from the second.
    Node customInfoNode = XPathUtils.getNode(xpath, "im:custom-info", arResultViewNode);
    if (customInfoNode != null) {
      this.customInfoFieldName1 = XPathUtils.getStringValue(xpath, "im:field-name[1]", customInfoNode, null);
      this.customInfoFieldName2 = XPathUtils.getStringValue(xpath, "im:field-name[2]", customInfoNode, null);
    }
    
  }
  
  public String getNoImageAvailableUrl() {
    return noImageAvailableUrl;
  }
  
  public String getCustomInfoFieldName1() {
    return customInfoFieldName1;
  }
  
  public String getCustomInfoFieldName2() {
    return customInfoFieldName2;
  }
  
}
