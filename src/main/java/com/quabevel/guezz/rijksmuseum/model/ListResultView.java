/*
 * Result view for lists. On top of what ResultView reads, it adds optional sorting, up to two
 * custom info field names and a no-image URL, each null when its node is absent or its read falls
 * back to null.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;

public class ListResultView extends ResultView {
  
  private Sorting sorting;
  
  private String customInfoFieldName1;
  
  private String customInfoFieldName2;
  
  private String noImageAvailableUrl;
  
  public ListResultView(Node listResultViewNode) {
    super(listResultViewNode);
    
    Node sortingNode = XPathUtils.getNode(xpath, "im:sorting", listResultViewNode);
    // A Sorting is built only when im:sorting exists, so getSorting can return null.
    if (sortingNode != null)
      this.sorting = new Sorting(sortingNode);
    
    Node customInfoNode = XPathUtils.getNode(xpath, "im:custom-info", listResultViewNode);
    // Without im:custom-info both names stay null. Otherwise they come from the first and second
    // im:field-name, with null as the fallback.
    if (customInfoNode != null) {
      this.customInfoFieldName1 = XPathUtils.getStringValue(xpath, "im:field-name[1]", customInfoNode, null);
      this.customInfoFieldName2 = XPathUtils.getStringValue(xpath, "im:field-name[2]", customInfoNode, null);
    }
    
    this.noImageAvailableUrl = XPathUtils.getStringValue(xpath, "im:no-image-available-url", listResultViewNode, null);
  }
  
  public String getCustomInfoFieldName1() {
    return customInfoFieldName1;
  }
  
  public String getCustomInfoFieldName2() {
    return customInfoFieldName2;
  }
  
  public String getNoImageAvailableUrl() {
    return noImageAvailableUrl;
  }
  
  public Sorting getSorting() {
    return sorting;
  }
}
