package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import java.util.List;

/**
 * Interface for user input views that receive input from the voice speaker dialog.
 * 
 */
public interface VoiceInputReceiver {
  
  /**
   * Set the voice speaker input matches.
   * 
   * @param matches List<String>
   */
  public void setVoiceInputMatches(List<String> matches);
  
}
