/*
 * Reads a start element into a title, a facet URL and up to three functionality objects. The
 * constructor looks under the first im:functionality and picks which object to build from each
 * child element's local name. Search also receives the shared Criteria, while the others get only
 * their node.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Start extends ModelItem {
  
  private String title;
  private String facetUrl;
  private SearchFunctionality searchFunctionality;
  private ScanFunctionality scanFunctionality;
  private DirectFunctionality directFunctionality;
  
  public Start(Node startNode, Criteria allCriteria) {
    title = getLingualText("im:meta[1]/im:title[1]", startNode);
    // Null when the facet URL is absent or blank.
    facetUrl = XPathUtils.getStringValue(xpath, "im:meta[1]/im:facet-url[1]", startNode, null);
    NodeList functionalityNodes = XPathUtils.getNodeList(xpath, "im:functionality[1]/*", startNode);
    for (int i = 0; i < functionalityNodes.getLength(); i++) {
      Node functionalityNode = functionalityNodes.item(i);
      String localName = functionalityNode.getLocalName();
      // Other local names are skipped. A name that repeats replaces the earlier object, and a kind
      // that never appears leaves its getter returning null.
      if (localName.equals("search")) {
        searchFunctionality = new SearchFunctionality(functionalityNode, allCriteria);
      } else if (localName.equals("scan")) {
        scanFunctionality = new ScanFunctionality(functionalityNode);
      } else if (localName.equals("direct")) {
        directFunctionality = new DirectFunctionality(functionalityNode);
      }
    }
  }

  public String getTitle() {
    return title;
  }

  public String getFacetUrl() {
    return facetUrl;
  }

  public SearchFunctionality getSearchFunctionality() {
    return searchFunctionality;
  }

  public ScanFunctionality getScanFunctionality() {
    return scanFunctionality;
  }

  public DirectFunctionality getDirectFunctionality() {
    return directFunctionality;
  }

}
