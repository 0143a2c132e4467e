/*
 * Base of every criterion. Its constructor reads the required name and type from a criterion node.
 * newCriterion picks the concrete subclass from whichever input element the node holds. Fixed and
 * automatic input map to one class each. User input is split again by the name of the first child
 * element of the first im:user-input; for example, a range child gives RangeUserInputCriterion.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.GuezzApplication;
import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import java.util.Locale;

import javax.xml.xpath.XPath;

import org.w3c.dom.Node;

public abstract class Criterion extends ModelItem {

  public enum Type {QUERY, FILTERQUERY, LOCATION, DISTANCE, SORT};
  
  private String name;
  
  private Type type;

  /**
   * Leaves name and type null.
   */
  public Criterion() {
    super();
  }
  
  public Criterion(Node criterionNode) {
    this.name = XPathUtils.getRequiredStringValue(xpath, "im:name", criterionNode);
    // The type text is upper-cased by English rules, whatever the device's locale, to match the
    // enum; any unknown value makes valueOf throw IllegalArgumentException.
    this.type = Type.valueOf(XPathUtils.getRequiredStringValue(xpath, "im:type", criterionNode).toUpperCase(Locale.ENGLISH));
  }
  
  public String getName() {
    return this.name;
  }
  
  public Type getType() {
    return this.type;
  }
  
  public static Criterion newCriterion(Node criterionNode) {
    // This method is static and has no instance xpath, so it takes the application's shared one.
    XPath xpath = GuezzApplication.get().getXPath();
    // Takes the first of the three input elements in document order; anything other than
    // fixed-input or automatic-input is treated as user input.
    String inputType = XPathUtils.getRequiredStringValue(xpath, "local-name(im:fixed-input|im:automatic-input|im:user-input)", criterionNode);
    if (inputType.equals("fixed-input"))
      return new FixedInputCriterion(criterionNode);
    else if (inputType.equals("automatic-input"))
      return new AutomaticInputCriterion(criterionNode);
    else {
      // *[1] is the first child element of the first im:user-input, so a number child yields
      // "number".
      String userInputType = XPathUtils.getRequiredStringValue(xpath, "local-name(im:user-input[1]/*[1])", criterionNode);
      // A name that matches none of the branches below stops parsing with a RuntimeException that
      // names the element.
      if (userInputType.equals("text"))
        return new TextUserInputCriterion(criterionNode);
      else if (userInputType.equals("number"))
        return new NumberUserInputCriterion(criterionNode);
      else if (userInputType.equals("single-select"))
        return new SingleSelectUserInputCriterion(criterionNode);
      else if (userInputType.equals("multi-select"))
        return new MultiSelectUserInputCriterion(criterionNode);
      else if (userInputType.equals("boolean"))
        return new BooleanUserInputCriterion(criterionNode);
      else if (userInputType.equals("date"))
        return new DateUserInputCriterion(criterionNode);
      else if (userInputType.equals("time"))
        return new TimeUserInputCriterion(criterionNode);
      else if (userInputType.equals("datetime"))
        return new DateTimeUserInputCriterion(criterionNode);
      else if (userInputType.equals("location"))
        return new LocationUserInputCriterion(criterionNode);
      else if (userInputType.equals("distance"))
        return new DistanceUserInputCriterion(criterionNode);
      else if (userInputType.equals("open-range-end"))
        return new OpenRangeEndUserInputCriterion(criterionNode);
      else if (userInputType.equals("range"))
        return new RangeUserInputCriterion(criterionNode);
      else if (userInputType.equals("scan"))
        return new ScanUserInputCriterion(criterionNode);
      else
        throw new RuntimeException(String.format("Unsupported user-input name \"%s\"", userInputType));
    }
  }

}
