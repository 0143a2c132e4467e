/*
 * Filter read from a filter node: a lingual title, a facet URL read with null as fallback, and a
 * search functionality. The search functionality is built from a search child of the first
 * im:functionality and is handed the given Criteria.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Filter extends ModelItem {

  private String title;
  
  private String facetUrl;
  
  private SearchFunctionality searchFunctionality;
  
  public Filter(Node filterNode, Criteria allCriteria) {
    this.title = getLingualText("im:meta[1]/im:title[1]", filterNode);
    this.facetUrl = XPathUtils.getStringValue(xpath, "im:meta[1]/im:facet-url[1]", filterNode, null); 
    NodeList functionalityNodes = XPathUtils.getNodeList(xpath, "im:functionality[1]/*", filterNode);
    // Every child is checked, so if several are search elements the last one wins; with none,
    // getSearchFunctionality returns null.
    for (int i=0; i<functionalityNodes.getLength(); i++) {
      Node functionalityNode = functionalityNodes.item(i);
      if (functionalityNode.getLocalName().equals("search"))
        this.searchFunctionality = new SearchFunctionality(functionalityNode, allCriteria);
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
  
}
