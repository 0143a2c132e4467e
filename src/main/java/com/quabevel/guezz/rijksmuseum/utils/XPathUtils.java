/*
 * Static helpers that evaluate XPath expressions against a DOM node and convert the result. The
 * required, boolean and numeric readers build on getStringValue, which maps blank results to the
 * caller's default. XPathExpressionException is rethrown wrapped in the unchecked GuezzException,
 * while number parsing errors escape unwrapped.
 */
package com.quabevel.guezz.rijksmuseum.utils;

import com.quabevel.guezz.rijksmuseum.exception.GuezzException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtils {
  
  public static Node getNode(XPath xpath, String expression, Node contextNode) {
    try {
      // Returns the first matching node in document order, or null when none matches.
      return (Node)xpath.evaluate(expression, contextNode, XPathConstants.NODE);
    } catch (XPathExpressionException e) {
      throw new GuezzException(e);
    }
  }

  public static String getStringValue(XPath xpath, String expression, Node contextNode, String defaultValue) {
    try {
      // The two-argument evaluate yields the string value of the first match, or an empty string
      // when nothing matches, which then falls back to the default.
      String value = xpath.evaluate(expression, contextNode);
      return !StringUtils.isBlank(value) ? value : defaultValue;
    } catch (XPathExpressionException e) {
      throw new GuezzException(e);
    }
  }
  
  public static char getCharValue(XPath xpath, String expression, Node contextNode, char defaultValue) {
    try {
      String value = xpath.evaluate(expression, contextNode);
      // Only the first character is kept: "abc" gives 'a'.
      return !StringUtils.isBlank(value) ? value.charAt(0) : defaultValue;
    } catch (XPathExpressionException e) {
      throw new GuezzException(e);
    }
  }
  
  public static String getRequiredStringValue(XPath xpath, String expression, Node contextNode) {
    String value = getStringValue(xpath, expression, contextNode, null);
    // A blank value counts as missing here, and the message names the expression.
    if (value == null) {
      throw new GuezzException("Value must be specified for expression \"" + expression + "\"");
    }
    return value;
  }

  public static boolean getBooleanValue(XPath xpath, String expression, Node contextNode, boolean defaultValue) {
    String stringValue = getStringValue(xpath, expression, contextNode, null);
    // Only an exact "1" or "true" counts as true; "yes" or "TRUE" give false, and only a missing
    // or blank value gives the default.
    return !StringUtils.isBlank(stringValue) ? stringValue.equals("1") || stringValue.equals("true") :
      defaultValue;
  }

  public static int getIntegerValue(XPath xpath, String expression, Node contextNode, int defaultValue) {
    String stringValue = getStringValue(xpath, expression, contextNode, null);
    return !StringUtils.isBlank(stringValue) ? Integer.parseInt(stringValue) : defaultValue;
  }

  public static long getLongValue(XPath xpath, String expression, Node contextNode, long defaultValue) {
    String stringValue = getStringValue(xpath, expression, contextNode, null);
    return !StringUtils.isBlank(stringValue) ? Long.parseLong(stringValue) : defaultValue;
  }

  /**
   * The long default is widened to double.
   */
  public static double getDoubleValue(XPath xpath, String expression, Node contextNode, long defaultValue) {
    String stringValue = getStringValue(xpath, expression, contextNode, null);
    return !StringUtils.isBlank(stringValue) ? Double.parseDouble(stringValue) : defaultValue;
  }
  
  public static boolean getBooleanResult(XPath xpath, String expression, Node contextNode) {
    try {
      // Uses XPath boolean rules, so a node-set expression is true when it matches anything.
      return (Boolean)xpath.evaluate(expression, contextNode, XPathConstants.BOOLEAN);
    } catch (XPathExpressionException e) {
      throw new GuezzException(e);
    }
  }

  public static NodeList getNodeList(XPath xpath, String expression, Node contextNode) {
    try {
      // No match yields an empty list, not null.
      return (NodeList)xpath.evaluate(expression, contextNode, XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
      throw new GuezzException(e);
    }
  }
  
}
