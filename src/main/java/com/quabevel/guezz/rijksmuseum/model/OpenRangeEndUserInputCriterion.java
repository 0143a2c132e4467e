package com.quabevel.guezz.rijksmuseum.model;

import org.w3c.dom.Node;

public class OpenRangeEndUserInputCriterion extends UserInputCriterion {

	/**
	 * Its node gives it a name and a type like any other criterion.
	 */
	public OpenRangeEndUserInputCriterion(Node criterionNode) {
		super(criterionNode);
	}

}
