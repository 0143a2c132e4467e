package com.quabevel.guezz.rijksmuseum.model;

public class OpenRangeEndUserInputCriterion extends UserInputCriterion {

	/**
	 * This is built without an XML node.
	 */
	public OpenRangeEndUserInputCriterion() {
		super();
	}

}
