/*
 * Criterion whose values are fixed in its definition: the text of each im:value under
 * im:fixed-input, kept in document order with duplicates.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FixedInputCriterion extends Criterion {
  
  private ArrayList<String> values;

  public FixedInputCriterion(Node criterionNode) {
    super(criterionNode);
    this.values = new ArrayList<String>();
    NodeList valueNodeList = XPathUtils.getNodeList(xpath, "im:fixed-input/im:value", criterionNode);
    for (int i=0; i<valueNodeList.getLength(); i++)
      values.add(valueNodeList.item(i).getTextContent());
  }

  public String[] getValues() {
    // Returns a new array on each call.
    return values.toArray(new String[] {});
  }
  
}
