/*
 * Builds each im:criterion child of a criteria node through Criterion.newCriterion and files every
 * result twice. One copy goes into a list that keeps document order. The other goes into one of
 * three name-keyed maps, chosen by input kind: fixed, automatic or user. While filing, it also
 * remembers an automatic current-location criterion and a user location criterion, which
 * hasLocationCriterion checks. Every getter only reads these structures after construction.
 */
package com.quabevel.guezz.rijksmuseum.model;

import com.quabevel.guezz.rijksmuseum.utils.XPathUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Criteria extends Functionality {
  
  /**
   * Document order, with duplicate names kept.
   */
  private ArrayList<Criterion> criteria;
  
  /**
   * Keyed by criterion name. A repeated name replaces the earlier entry here, but both entries
   * stay in the list.
   */
  private HashMap<String, FixedInputCriterion> fixedInputCriteria;
  
  private HashMap<String, AutomaticInputCriterion> automaticInputCriteria;
  
  private HashMap<String, UserInputCriterion> userInputCriteria;
  
  /**
   * When several criteria qualify, the last one in document order is kept; null when none does.
   */
  private AutomaticInputCriterion locationAutomaticInputCriterion;

  /**
   * Same rule: the last LocationUserInputCriterion seen, or null.
   */
  private LocationUserInputCriterion locationUserInputCriterion;
  
  public Criteria(Node criteriaNode) {
    this.criteria = new ArrayList<Criterion>();
    this.fixedInputCriteria = new HashMap<String, FixedInputCriterion>();
    this.automaticInputCriteria = new HashMap<String, AutomaticInputCriterion>();
    this.userInputCriteria = new HashMap<String, UserInputCriterion>();
    NodeList criterionNodes = XPathUtils.getNodeList(xpath, "im:criterion", criteriaNode);
    for (int i=0; i<criterionNodes.getLength(); i++) {
      Criterion criterion = Criterion.newCriterion(criterionNodes.item(i));
      if (criterion instanceof FixedInputCriterion)
        fixedInputCriteria.put(criterion.getName(), (FixedInputCriterion)criterion);
      else if (criterion instanceof AutomaticInputCriterion) {
        automaticInputCriteria.put(criterion.getName(), (AutomaticInputCriterion)criterion);
        if (((AutomaticInputCriterion)criterion).getAutomaticType().equals(AutomaticInputCriterion.AutomaticType.CURRENTLOCATION))
          this.locationAutomaticInputCriterion = (AutomaticInputCriterion)criterion;
      } else if (criterion instanceof UserInputCriterion) {
        userInputCriteria.put(criterion.getName(), (UserInputCriterion)criterion);
        if (criterion instanceof LocationUserInputCriterion)
          this.locationUserInputCriterion = (LocationUserInputCriterion)criterion;
      }
      criteria.add(criterion);
    }
  }
  
  public Criterion[] getCriteria() {
    // Returns a fresh array in document order.
    return criteria.toArray(new Criterion[] {});
  }
  
  public FixedInputCriterion[] getFixedInputCriteria() {
    // HashMap values come in no set order, so the arrays from these three getters need not follow
    // the document.
    Collection<FixedInputCriterion> criteria = fixedInputCriteria.values();
    return criteria.toArray(new FixedInputCriterion[] {});
  }
  
  public AutomaticInputCriterion[] getAutomaticInputCriteria() {
    Collection<AutomaticInputCriterion> criteria = automaticInputCriteria.values();
    return criteria.toArray(new AutomaticInputCriterion[] {});
  }
  
  public UserInputCriterion[] getUserInputCriteria() {
    Collection<UserInputCriterion> criteria = userInputCriteria.values();
    return criteria.toArray(new UserInputCriterion[] {});
  }
  
  /**
   * Returns null when no criterion of this kind has the name, even if a criterion of another kind
   * does.
   */
  public Criterion getFixedInputCriterion(String name) {
    return fixedInputCriteria.get(name);
  }
  
  public Criterion getAutomaticInputCriterion(String name) {
    return automaticInputCriteria.get(name);
  }
  
  public Criterion getUserInputCriterion(String name) {
    return userInputCriteria.get(name);
  }
  
  public AutomaticInputCriterion getLocationAutomaticInputCriterion() {
    return locationAutomaticInputCriterion;
  }
  
  public LocationUserInputCriterion getLocationUserInputCriterion() {
    return locationUserInputCriterion;
  }
  
  /*
   * Returns if the Criteria object has a location criterion
   */
  public boolean hasLocationCriterion() {
    // True if either kind of location criterion was seen while parsing.
    return this.locationAutomaticInputCriterion != null || this.locationUserInputCriterion != null;
  }
  
}
