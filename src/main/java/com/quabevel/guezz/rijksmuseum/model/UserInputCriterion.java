/*
 * Base for criteria filled in by the user: the constructor parses the label, hint, required flag
 * and defaults from the element under im:user-input. The current values then start out equal to
 * the defaults.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;

public abstract class UserInputCriterion extends Criterion {
  
  private String[] defaultValues;
  private String[] values;
  protected Node userInputNode;
  private String label;
  private String hint;
  private boolean required;
  
  /**
   * Leaves every field null or false.
   */
  public UserInputCriterion() {}

  public UserInputCriterion(Node criterionNode) {
    super(criterionNode);
    // The wildcard takes the first child element, whatever its name.
    userInputNode = XPathUtils.getNode(xpath, "im:user-input/*", criterionNode);
    label = getLingualText("im:label", userInputNode);
    hint = getLingualText("im:hint", userInputNode);
    required = XPathUtils.getBooleanValue(xpath, "im:required", userInputNode, false);
    // Defaults must be read before resetValues copies them into values. An override of
    // setDefaultValues runs inside this constructor, before subclass fields are initialized.
    setDefaultValues();
    resetValues();
  }

  public String getLabel() {
    return label;
  }

  public String getHint() {
    return hint;
  }

  public boolean isExclusive() {
    return false;
  }
  
  public boolean isFreeInput() {
    return false;
  }
  
  public boolean isRequired() {
    return required;
  }
  
  public String getValue() {
    return values != null && values.length > 0 ? values[0] : null;
  }
  
  public String[] getValues() {
    return values;
  }
  
  public String getDefaultValue() {
    return defaultValues != null && defaultValues.length > 0 ? defaultValues[0] : null;
  }
  
  public String[] getDefaultValues() {
    return defaultValues;
  }
  
  public void resetValues() {
    // Shares the default array itself, so values and defaultValues are one array until a setter
    // replaces it.
    values = defaultValues;
  }
  
  public void setValues(String[] values) {
    this.values = values;
  }
  
  public void setValue(String value) {
    if (value == null) {
      values = null;
    } else {
      values = new String[] { value };
    }
  }

  protected void setDefaultValues() {
    String defaultValue = XPathUtils.getStringValue(xpath, "im:default", userInputNode, null);
    if (defaultValue != null) {
      defaultValues = new String[] { defaultValue };
    }
  }
  
}
