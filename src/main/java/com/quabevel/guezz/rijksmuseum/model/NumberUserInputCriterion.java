/*
 * User-input criterion adding nothing to UserInputCriterion's parsing or behaviour.
 */
package com.quabevel.guezz.rijksmuseum.model;

import org.w3c.dom.Node;

public class NumberUserInputCriterion extends UserInputCriterion {
	
	public NumberUserInputCriterion(Node userInputNode) {
		super(userInputNode);
	}

}
