/*
 * Common base for result views: a translated title, a required URL and a row count.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;

public abstract class ResultView extends ModelItem {
	
	private String title;
	private String url;
	private int rows;
	
	public ResultView(Node resultViewNode) {
		title = getLingualText("im:title[1]", resultViewNode);
		url = XPathUtils.getRequiredStringValue(xpath, "im:url", resultViewNode);
		// When im:rows is absent, 25 rows are used.
		rows = XPathUtils.getIntegerValue(xpath, "im:rows", resultViewNode, 25);
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public int getRows() {
		return rows;
	}
	
}
