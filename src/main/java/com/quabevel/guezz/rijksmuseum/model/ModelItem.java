/*
 * Base for parsed model parts. It supplies the application and its XPath, which are set at field
 * initialisation before any subclass constructor body runs, and a lookup of translated text that
 * falls back from the current language to the default language.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

public abstract class ModelItem {

	protected GuezzApplication app = GuezzApplication.get();
	protected XPath xpath = app.getXPath();
	
	protected String getLingualText(String baseXpath, Node contextNode, String defaultValue) {
		// For example, "im:name[1]" with language "nl" becomes "im:name[1]/im:trans[@lang='nl']".
		// defaultValue applies only after both language lookups fail.
		String resultsXPath = baseXpath + "/im:trans[@lang='%s']";
		String text = XPathUtils.getStringValue(xpath, String.format(resultsXPath, app.getLanguage()), 
				contextNode, null);
		if (text == null) 
		    text = XPathUtils.getStringValue(xpath, String.format(resultsXPath, app.getDefaultLanguage()),
				contextNode, defaultValue);	
		return text;
	}
	
	protected String getLingualText(String baseXpath, Node contextNode) {
		return getLingualText(baseXpath, contextNode, null);
	}
	
}
