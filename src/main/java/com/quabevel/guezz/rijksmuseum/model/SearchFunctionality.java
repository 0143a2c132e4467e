/*
 * Builds one CriterionRefGroup per im:criterion-ref-group element in document order. Each group
 * gets the shared Criteria so that its references can resolve. getCriteria flattens all groups'
 * criteria, in group order, into a new array on every call.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchFunctionality extends Functionality {
	
	private ArrayList<CriterionRefGroup> criterionRefGroups = new ArrayList<CriterionRefGroup>();	
	
	public SearchFunctionality(Node searchNode, Criteria allCriteria) {
		NodeList criterionRefGroups = XPathUtils.getNodeList(
				xpath, "im:criterion-ref-group", searchNode);
		for (int i = 0; i < criterionRefGroups.getLength(); i++) {
			// The XPath selects named elements only, so the cast to Element holds.
			Element criterionRefGroup = (Element)criterionRefGroups.item(i);
			this.criterionRefGroups.add(new CriterionRefGroup(criterionRefGroup, allCriteria));
		}
	}
	
	public CriterionRefGroup[] getCriterionRefGroups() {
		return this.criterionRefGroups.toArray(
				new CriterionRefGroup[criterionRefGroups.size()]);
	}
	
	/**
	 * A criterion referenced by two groups appears twice in the returned array.
	 */
	public Criterion[] getCriteria() {
		ArrayList<Criterion> criteria = new ArrayList<Criterion>();
		for (CriterionRefGroup crgroup : criterionRefGroups)
			criteria.addAll(Arrays.asList(crgroup.getCriteria()));
		return criteria.toArray(new Criterion[criteria.size()]);
	}
	
}
