/*
 * User-input criterion for a date value, adding nothing to its parent.
 */
package com.quabevel.guezz.rijksmuseum.model;

import org.w3c.dom.Node;

public class DateUserInputCriterion extends UserInputCriterion {

  public DateUserInputCriterion(Node criterionNode) {
    super(criterionNode);
  }
  
}
