/*
 * User-input criterion for a date-time value, adding nothing to its parent.
 */
package com.quabevel.guezz.rijksmuseum.model;

import org.w3c.dom.Node;

public class DateTimeUserInputCriterion extends UserInputCriterion {

  public DateTimeUserInputCriterion(Node criterionNode) {
    super(criterionNode);
  }
  
}
