/*
 * Criterion whose value the app supplies itself. The constructor checks which child of
 * im:automatic-input is present and maps it to one of four automatic types.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;

public class AutomaticInputCriterion extends Criterion {
  
  public enum AutomaticType {CURRENTTIME, CURRENTDATE, CURRENTDATETIME, CURRENTLOCATION};
  
  protected AutomaticType automaticType;

  public AutomaticInputCriterion(Node criterionNode) {
    super(criterionNode);
    Node automaticInputNode = XPathUtils.getNode(xpath, "im:automatic-input", criterionNode);
    // local-name of the union gives the name of the first matching child in document order; for
    // example, current-date gives CURRENTDATE. The current-location case falls through to the last
    // branch.
    String type = XPathUtils.getRequiredStringValue(xpath, "local-name(im:current-time|im:current-date|im:current-datetime|im:current-location)", automaticInputNode);
    if (type.equals("current-time"))
      this.automaticType = AutomaticType.CURRENTTIME;
    else if (type.equals("current-date"))
      this.automaticType = AutomaticType.CURRENTDATE;
    else if (type.equals("current-datetime"))
      this.automaticType = AutomaticType.CURRENTDATETIME;
    else
      this.automaticType = AutomaticType.CURRENTLOCATION;
  }
  
  public AutomaticType getAutomaticType() {
    return this.automaticType;
  }
  
}
