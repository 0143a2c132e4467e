/*
 * User-input criterion for a yes/no value, adding nothing to UserInputCriterion.
 */
package com.quabevel.guezz.rijksmuseum.model;

import org.w3c.dom.Node;

public class BooleanUserInputCriterion extends UserInputCriterion {

  public BooleanUserInputCriterion(Node criterionNode) {
    super(criterionNode);
  }
  
}
