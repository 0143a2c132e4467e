/*
 * Scan functionality holding only a label translated from im:label.
 */
package com.quabevel.guezz.rijksmuseum.model;

import org.w3c.dom.Node;

public class ScanFunctionality extends Functionality {
	
	private String label;
	
	public ScanFunctionality(Node scanNode) {
		label = getLingualText("im:label", scanNode);
	}

	public String getLabel() {
		return label;
	}

}
