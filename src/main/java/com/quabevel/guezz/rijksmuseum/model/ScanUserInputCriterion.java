/*
 * Always exclusive, so when it has a value, Model drops non-exclusive criteria of its type.
 */
package com.quabevel.guezz.rijksmuseum.model;

import org.w3c.dom.Node;

public class ScanUserInputCriterion extends UserInputCriterion {
	
	public ScanUserInputCriterion(Node userInputNode) {
		super(userInputNode);
	}

	@Override
	public boolean isExclusive() {
		return true;
	}

}
