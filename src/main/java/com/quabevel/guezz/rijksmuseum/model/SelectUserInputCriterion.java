/*
 * Select criterion whose options are either listed statically in the node or supplied dynamically.
 * With static options, an Option is built for each im:option, holding a required value, translated
 * text and an is-all-option flag. With dynamic options, only the translated all-option text is
 * read. getOptions is null for dynamic criteria, and getAllOptionText is null for static ones.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class SelectUserInputCriterion extends UserInputCriterion {
	
	public static enum OptionType {STATIC, DYNAMIC}
	
	public static class Option {
		
		private String value;
		private String text;
		private boolean isAllOption;
		
		public Option(String value, String text, boolean isAllOption) {
			this.value = value;
			this.text = text;
			this.isAllOption = isAllOption;
		}

		public String getValue() {
			return value;
		}

		public String getText() {
			return text;
		}
		
		public boolean isAllOption() {
			return isAllOption;
		}
		
	}
	
	private ArrayList<Option> options;
	private OptionType optionType;
	private String allOptionText;
	
	public SelectUserInputCriterion(Node criterionNode) {
		super(criterionNode);
		// local-name of the union returns the name of the first matching element in document
		// order, so when both kinds are present, whichever comes first decides.
		String optType = XPathUtils.getRequiredStringValue(
				xpath, "local-name(im:dynamic-options|im:static-options)", userInputNode);
		if (optType.equals("static-options")) {
			options = new ArrayList<Option>();
			optionType = OptionType.STATIC;
			NodeList optionNodes = XPathUtils.getNodeList(
					xpath, "im:static-options/im:option", userInputNode);
			for (int i = 0; i < optionNodes.getLength(); i++) {
				Node optionNode = optionNodes.item(i);
				String value = XPathUtils.getRequiredStringValue(xpath, "im:value", optionNode);
				String text = getLingualText("im:text", optionNode);
				// The is-all-option flag is read with false as its default value.
				boolean isAllOption = XPathUtils.getBooleanValue(
						xpath, "@is-all-option", optionNode, false);
				options.add(new Option(value, text, isAllOption));
			}
		} else {
			optionType = OptionType.DYNAMIC;
			allOptionText = getLingualText(
				"im:dynamic-options/im:all-option", userInputNode, null);
		}
	}

	public String getAllOptionText() {
		return allOptionText;
	}
	
	public OptionType getOptionType() {
		return optionType;
	}

	public ArrayList<Option> getOptions() {
		return options;
	}
	
}
