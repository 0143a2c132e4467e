package com.quabevel.guezz.rijksmuseum.activity.search.userinput;

import com.quabevel.guezz.rijksmuseum.model.UserInputCriterion;

/**
 * Interface for user input views.
 *
 */
public interface UserInputViewIf {
  
  /**
   * Refresh user input views.
   */
  public void refresh();
  
  /**
   * Get the values for the user input view.
   * 
   * @return String[]
   */
  public String[] getValues();
  
  /**
   * Set the values for the user input view.
   * 
   * @param values String[]
   */
  public void setValues(String[] values);
  
  /**
   * Set the one value of the user input view.
   *
   * @param value String
   */
  public void setValue(String value);
  
  /**
   * Get the criterion to which this user input view is attached.
   * 
   * @return criterion the criterion
   */
  public UserInputCriterion getCriterion();
  
}
