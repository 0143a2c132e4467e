/*
 * Select criterion adding nothing beyond SelectUserInputCriterion's option parsing.
 */
package com.quabevel.guezz.rijksmuseum.model;

import org.w3c.dom.Node;

public class SingleSelectUserInputCriterion extends SelectUserInputCriterion {

	public SingleSelectUserInputCriterion(Node userInputNode) {
		super(userInputNode);
	}
	
}
