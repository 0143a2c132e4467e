package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import java.util.Locale;

import org.w3c.dom.Node;

public class Query extends ModelItem {
	
	public enum ResultType {
		SINGLE, MULTIPLE
	}
	
	private String label;
	private ResultType resultType;
	private String url;
	
	public Query() {
		super();
	}

	public Query(Node queryNode) {
		label = getLingualText("im:label[1]", queryNode);
		// result-type must match SINGLE or MULTIPLE ignoring case, otherwise valueOf throws
		// IllegalArgumentException. Upper-casing follows English rules whatever the device's locale.
		resultType = ResultType.valueOf(XPathUtils.getRequiredStringValue(xpath, "im:result-type[1]", queryNode).toUpperCase(Locale.ENGLISH));
		url = XPathUtils.getRequiredStringValue(xpath, "im:url[1]", queryNode);
	}

	public String getLabel() {
		return label;
	}

	public ResultType getResultType() {
		return resultType;
	}

	public String getUrl() {
		return url;
	}
	
}
