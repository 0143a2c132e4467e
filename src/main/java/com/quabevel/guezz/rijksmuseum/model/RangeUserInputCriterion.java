/*
 * Range criterion whose node holds nested im:criterion elements. The first two are built with
 * Criterion.newCriterion as the from and to bounds.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RangeUserInputCriterion extends UserInputCriterion {
	
	private Criterion fromCriterion;
	private Criterion toCriterion;
	
	public RangeUserInputCriterion(Node criterionNode) {
		super(criterionNode);
		// The lookup uses the inherited userInputNode; any nested criteria beyond the second are
		// ignored.
		NodeList rangeCriterion = XPathUtils.getNodeList(
				xpath, "im:criterion", userInputNode);
		fromCriterion = Criterion.newCriterion(rangeCriterion.item(0));
		toCriterion = Criterion.newCriterion(rangeCriterion.item(1));
	}

	public Criterion getFromCriterion() {
		return fromCriterion;
	}

	public Criterion getToCriterion() {
		return toCriterion;
	}
	
}
