/*
 * Reads a map result view's settings on top of the common result-view fields. The marker base URL
 * is trimmed and given a trailing slash. The two custom info field names are read only when an
 * im:custom-info element is present; otherwise they stay null.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;

public class MapResultView extends ResultView {

	private String markerBaseUrl;
	private String noImageAvailableUrl;
	private String customInfoFieldName1;
	private String customInfoFieldName2;
	
	public MapResultView(Node mapResultViewNode) {
		super(mapResultViewNode);
		markerBaseUrl = XPathUtils.getStringValue(
				xpath, "im:marker-base-url", mapResultViewNode, null);
		if (markerBaseUrl != null)
			markerBaseUrl = markerBaseUrl.trim();
		// Ensures the base ends in '/', so names can be appended directly: "markers" becomes
		// "markers/", while "markers/" is left unchanged.
		if (markerBaseUrl != null && markerBaseUrl.charAt(markerBaseUrl.length() - 1) != '/')
			markerBaseUrl += '/';
				
		noImageAvailableUrl = XPathUtils.getStringValue(
				xpath, "im:no-image-available-url", mapResultViewNode, null);
		
		// Both field names are taken from the same im:custom-info element, the first and second
		// im:field-name in document order; a missing one is null.
		Node infoNode = XPathUtils.getNode(xpath, "im:custom-info", mapResultViewNode);
		if (infoNode != null) {
			customInfoFieldName1 = XPathUtils.getStringValue(
					xpath, "im:field-name[1]", infoNode, null);
			customInfoFieldName2 = XPathUtils.getStringValue(
					xpath, "im:field-name[2]", infoNode, null);
		}
		
	}

	public String getMarkerBaseUrl() {
		return markerBaseUrl;
	}

	public String getNoImageAvailableUrl() {
		return noImageAvailableUrl;
	}

	public String getCustomInfoFieldName1() {
		return customInfoFieldName1;
	}
	
	public String getCustomInfoFieldName2() {
		return customInfoFieldName2;
	}
	
}
