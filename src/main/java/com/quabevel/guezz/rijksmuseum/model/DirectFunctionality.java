/*
 * Functionality holding one Query per im:query child, in document order, handed out through an
 * iterator.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectFunctionality extends Functionality {
  
  private ArrayList<Query> queries;

  public DirectFunctionality(Node directNode) {
    this.queries = new ArrayList<Query>();
    NodeList queryNodes = XPathUtils.getNodeList(xpath, "im:query", directNode);
    for (int i=0; i<queryNodes.getLength(); i++)
      queries.add(new Query(queryNodes.item(i)));
  }
  
  /**
   * The iterator runs over the live list, so calling its remove deletes a query from this object.
   */
  public Iterator<Query> getQueries() {
    return queries.iterator();
  }

}
