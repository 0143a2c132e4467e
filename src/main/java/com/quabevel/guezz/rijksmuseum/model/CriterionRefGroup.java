/*
 * Labeled group of criteria referenced by name. The name attribute of each im:criterion-ref is
 * looked up among the user-input criteria of the given Criteria, and the results are kept in
 * reference order.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CriterionRefGroup extends ModelItem {
  
  private String label;
  
  private ArrayList<Criterion> criteria;

  public CriterionRefGroup(Node criterionRefGroupNode, Criteria allCriteria) {
    this.label = getLingualText("im:label[1]", criterionRefGroupNode);
    this.criteria = new ArrayList<Criterion>();
    NodeList criterionRefNodes = XPathUtils.getNodeList(xpath, "im:criterion-ref", criterionRefGroupNode);
    for (int i=0; i<criterionRefNodes.getLength(); i++) {
      Element criterionRefNode = (Element)criterionRefNodes.item(i);
      // Only the user-input map is consulted, so a name belonging to a fixed or automatic
      // criterion, or an unknown name, adds null to the list.
      criteria.add(allCriteria.getUserInputCriterion(criterionRefNode.getAttribute("name")));
    }
  }
  
  public Criterion[] getCriteria() {
    return criteria.toArray(new Criterion[] {});
  }
  
  public String getLabel() {
    return this.label;
  }
  
}
