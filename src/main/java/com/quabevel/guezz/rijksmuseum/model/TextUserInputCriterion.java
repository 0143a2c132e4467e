/*
 * Text input criterion that adds an optional autosuggest URL and a voice-to-text flag to the
 * superclass's parsing, and reports itself as free input.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import org.w3c.dom.Node;

public class TextUserInputCriterion extends UserInputCriterion {
  
  private String autosuggestUrl;
  private boolean voiceToText;
  
  public TextUserInputCriterion(Node criterionNode) {
    super(criterionNode);
    // userInputNode is set by the superclass constructor, which has already run at this point.
    autosuggestUrl = XPathUtils.getStringValue(xpath, "im:autosuggest-url", userInputNode, null);
    voiceToText = XPathUtils.getBooleanValue(xpath, "im:voice-to-text", userInputNode, false);
  }

  public String getAutosuggestUrl() {
    return autosuggestUrl;
  }
  
  @Override
  public boolean isFreeInput() {
    return true;
  }

  public boolean isVoiceToText() {
    return voiceToText;
  }

}
