/*
 * Wraps a sorting element: the constructor turns each im:sort child into a Sort, kept in document
 * order, and getSortings hands out a fresh array copy on each call.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Sorting extends ModelItem {

  private ArrayList<Sort> sortings = new ArrayList<Sort>();
  
  public Sorting(Node sortingNode) {
    NodeList sortNodes = XPathUtils.getNodeList(xpath, "im:sort", sortingNode);
    for (int i = 0; i < sortNodes.getLength(); i++) {
      sortings.add(new Sort(sortNodes.item(i)));
    }
  }
  
  public Sort[] getSortings() {
    return sortings.toArray(new Sort[sortings.size()]);
  }
  
}
