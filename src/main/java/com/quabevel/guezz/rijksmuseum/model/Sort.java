package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;

/**
 * One sorting choice: the label shown in the sort dialog and the Solr sort value.
 */
public class Sort extends ModelItem {

  private String label;
  private String value;

  public Sort(Node sortNode) {
    label = getLingualText("im:label[1]", sortNode);
    value = XPathUtils.getRequiredStringValue(xpath, "im:value[1]", sortNode);
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    // The label is what a list adapter shows for this choice.
    return label;
  }

}
