/*
 * Select criterion whose setDefaultValues override does nothing, so no default values are set.
 */
package com.quabevel.guezz.rijksmuseum.model;

import org.w3c.dom.Node;

public class MultiSelectUserInputCriterion extends SelectUserInputCriterion {

	public MultiSelectUserInputCriterion(Node userInputNode) {
		super(userInputNode);
	}

	@Override
	protected void setDefaultValues() {
	}	
	
}
