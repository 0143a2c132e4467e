/*
 * User-input criterion for a distance value, adding nothing to its parent.
 */
package com.quabevel.guezz.rijksmuseum.model;

import org.w3c.dom.Node;

public class DistanceUserInputCriterion extends UserInputCriterion {

  public DistanceUserInputCriterion(Node criterionNode) {
    super(criterionNode);
  }
  
}
