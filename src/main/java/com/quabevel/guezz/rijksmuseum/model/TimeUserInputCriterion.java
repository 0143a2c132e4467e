/*
 * Time input criterion that relies entirely on the superclass's parsing.
 */
package com.quabevel.guezz.rijksmuseum.model;

import org.w3c.dom.Node;

public class TimeUserInputCriterion extends UserInputCriterion {

  public TimeUserInputCriterion(Node criterionNode) {
    super(criterionNode);
  }
  
}
