/*
 * Part of the stand-in server (see StandInServer): the q and fq parameters of a Solr select in
 * the standard query syntax (field:term, field:"phrase", field:(a OR b), field:[a TO b], +/-/NOT,
 * AND/OR, *:*, {!geofilt} with pt, d and sfield), matched against documents, with AND between
 * clauses, and the sort orders score, geodist(), _docid_ and any field.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SolrQuery {

  private interface Node {
    boolean matches(Map<String, List<String>> doc);
  }

  private final Map<String, List<String>> params;
  private final List<Node> leaves = new ArrayList<>();
  private final Node q;
  private final List<Node> filters = new ArrayList<>();

  /**
   * Reads only q and fq; unlike Solr, it ignores q.op, df, defType and the other parameters that
   * steer parsing, so every query is parsed by the fixed rules below.
   */
  SolrQuery(Map<String, List<String>> params) {
    this.params = params;
    List<String> qs = params.get("q");
    q = parse(qs == null || qs.get(0).trim().isEmpty() ? "*:*" : qs.get(0), leaves);
    for (String fq : params.getOrDefault("fq", List.of()))
      if (!fq.trim().isEmpty())
        filters.add(parse(fq, new ArrayList<>()));
  }

  boolean matches(Map<String, List<String>> doc) {
    if (!q.matches(doc))
      return false;
    for (Node filter : filters)
      if (!filter.matches(doc))
        return false;
    return true;
  }

  /**
   * Counts the term and phrase clauses of q that the document matches; Solr's score weighs matches
   * by term statistics, so the two orders can differ.
   */
  private int score(Map<String, List<String>> doc) {
    int score = 0;
    for (Node leaf : leaves)
      if (leaf.matches(doc))
        score++;
    return score;
  }

  Comparator<Map<String, List<String>>> comparator(String sort) {
    // Only the first sort key counts here; Solr accepts a comma-separated list of keys and breaks
    // ties by the later ones.
    String[] parts = sort.trim().split("\\s+");
    boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
    Comparator<Map<String, List<String>>> c;
    if (parts[0].equals("score"))
      c = Comparator.comparingInt(this::score);
    else if (parts[0].equals("geodist()"))
      c = Comparator.comparingDouble(this::distance);
    else if (parts[0].equals("_docid_"))
      c = (a, b) -> 0;
    else
      c = StandInServer.byField(parts[0]);
    return desc ? c.reversed() : c;
  }

  // ---- geography

  static double[] latLon(String location) {
    String[] p = location.split(",");
    return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
  }

  /**
   * Kilometres from the pt parameter to the document's location; without one, infinitely far.
   */
  private double distance(Map<String, List<String>> doc) {
    String field = first("sfield", "location");
    String pt = first("pt", null);
    if (pt == null || !doc.containsKey(field))
      return Double.MAX_VALUE;
    double[] a = latLon(pt);
    double[] b = latLon(doc.get(field).get(0));
    double dLat = Math.toRadians(b[0] - a[0]);
    double dLon = Math.toRadians(b[1] - a[1]);
    double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
  }

  private String first(String name, String defaultValue) {
    List<String> values = params.get(name);
    return values == null ? defaultValue : values.get(0);
  }

  // ---- parsing

  static List<String> tokens(String text) {
    List<String> tokens = new ArrayList<>();
    for (String t : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
      if (!t.isEmpty())
        tokens.add(t);
    return tokens;
  }

  private int pos;
  private String text;

  private Node parse(String query, List<Node> leafList) {
    text = query;
    pos = 0;
    Node node = expression(null, leafList);
    if (pos < text.length())
      throw new IllegalArgumentException("Cannot parse query at " + pos + ": " + text);
    return node;
  }

  private void skipSpace() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
      pos++;
  }

  private boolean keyword(String word) {
    skipSpace();
    if (text.startsWith(word, pos) && (pos + word.length() == text.length()
        || Character.isWhitespace(text.charAt(pos + word.length())))) {
      pos += word.length();
      return true;
    }
    return false;
  }

  /**
   * Clauses joined by AND (also without an operator) bind before OR.
   */
  private Node expression(String field, List<Node> leafList) {
    // Solr's standard parser joins clauses that have no operator between them by OR, unless q.op
    // or its configuration says AND; here they are always ANDed.
    List<List<Node>> alternatives = new ArrayList<>();
    List<Node> conjunction = new ArrayList<>();
    alternatives.add(conjunction);
    while (true) {
      skipSpace();
      if (pos >= text.length() || text.charAt(pos) == ')')
        break;
      if (keyword("OR") || keyword("||")) {
        conjunction = new ArrayList<>();
        alternatives.add(conjunction);
        continue;
      }
      if (keyword("AND") || keyword("&&"))
        continue;
      conjunction.add(clause(field, leafList));
    }
    return doc -> {
      for (List<Node> all : alternatives) {
        boolean ok = !all.isEmpty();
        for (Node n : all)
          ok &= n.matches(doc);
        if (ok)
          return true;
      }
      return false;
    };
  }

  private Node clause(String field, List<Node> leafList) {
    skipSpace();
    boolean not = false;
    if (text.charAt(pos) == '-' || text.charAt(pos) == '!') {
      not = true;
      pos++;
    } else if (text.charAt(pos) == '+') {
      pos++;
    } else if (keyword("NOT")) {
      not = true;
      skipSpace();
    }
    Node node = value(field, leafList);
    if (not) {
      Node inner = node;
      node = doc -> !inner.matches(doc);
    }
    return node;
  }

  private Node value(String field, List<Node> leafList) {
    char c = text.charAt(pos);
    if (c == '(') {
      pos++;
      Node node = expression(field, leafList);
      expect(')');
      return node;
    }
    if (text.startsWith("{!geofilt}", pos)) {
      pos += 10;
      double d = Double.parseDouble(first("d", "0"));
      return doc -> distance(doc) <= d;
    }
    if (c == '[' || c == '{')
      return range(field);
    if (c == '"') {
      String phrase = quoted();
      String f = field;
      Node node = doc -> phraseMatches(values(doc, f), phrase);
      leafList.add(node);
      return node;
    }
    String term = term();
    if (term.isEmpty())
      throw new IllegalArgumentException("Expected a term at " + pos + ": " + text);
    if (pos < text.length() && text.charAt(pos) == ':') {
      pos++;
      if (term.equals("*") && text.startsWith("*", pos)) {
        pos++;
        return doc -> true;
      }
      return value(term, leafList);
    }
    String f = field;
    Node node = doc -> termMatches(values(doc, f), term);
    leafList.add(node);
    return node;
  }

  private void expect(char c) {
    skipSpace();
    if (pos >= text.length() || text.charAt(pos) != c)
      throw new IllegalArgumentException("Expected " + c + " at " + pos + ": " + text);
    pos++;
  }

  private String quoted() {
    StringBuilder sb = new StringBuilder();
    pos++;
    while (text.charAt(pos) != '"') {
      if (text.charAt(pos) == '\\')
        pos++;
      sb.append(text.charAt(pos++));
    }
    pos++;
    return sb.toString();
  }

  private String term() {
    StringBuilder sb = new StringBuilder();
    while (pos < text.length()) {
      char c = text.charAt(pos);
      if (c == '\\') {
        sb.append(text.charAt(pos + 1));
        pos += 2;
        continue;
      }
      if (Character.isWhitespace(c) || c == '(' || c == ')' || c == ':' || c == ']' || c == '}')
        break;
      sb.append(c);
      pos++;
    }
    return sb.toString();
  }

  private Node range(String field) {
    boolean includeLow = text.charAt(pos++) == '[';
    skipSpace();
    String low = term();
    if (!keyword("TO"))
      throw new IllegalArgumentException("Expected TO at " + pos + ": " + text);
    skipSpace();
    String high = term();
    boolean includeHigh = text.charAt(pos++) == ']';
    return doc -> {
      for (String v : values(doc, field))
        if (above(v, low, includeLow) && above(high, v, includeHigh))
          return true;
      return false;
    };
  }

  /**
   * Whether a is above b (or equal, when inclusive); "*" is beyond every value.
   */
  private static boolean above(String a, String b, boolean inclusive) {
    if (a.equals("*") || b.equals("*"))
      return true;
    int c;
    try {
      c = Double.compare(Double.parseDouble(a), Double.parseDouble(b));
    } catch (NumberFormatException e) {
      c = a.compareTo(b);
    }
    return inclusive ? c >= 0 : c > 0;
  }

  private static List<String> values(Map<String, List<String>> doc, String field) {
    // A term without a field searches TEXT_FIELDS here; Solr searches the field named by df or the
    // schema's default field.
    if (field == null || field.equals("text")) {
      List<String> values = new ArrayList<>();
      for (String f : StandInServer.TEXT_FIELDS)
        values.addAll(doc.getOrDefault(f, List.of()));
      return values;
    }
    return doc.getOrDefault(field, List.of());
  }

  private static boolean termMatches(List<String> values, String term) {
    String t = term.toLowerCase(Locale.ROOT);
    String regex = t.contains("*") || t.contains("?")
        ? t.replace(".", "\\.").replace("?", ".").replace("*", ".*") : null;
    for (String value : values) {
      // Any field matches either on its whole value, ignoring case, or on any of its tokens; Solr
      // goes by each field's type and analyzer, so a string field there needs the exact,
      // case-sensitive value.
      if (value.equalsIgnoreCase(term))
        return true;
      for (String token : tokens(value))
        if (regex != null ? token.matches(regex) : token.equals(t))
          return true;
    }
    return false;
  }

  private static boolean phraseMatches(List<String> values, String phrase) {
    String p = " " + String.join(" ", tokens(phrase)) + " ";
    for (String value : values)
      if (value.equalsIgnoreCase(phrase) || (" " + String.join(" ", tokens(value)) + " ").contains(p))
        return true;
    return false;
  }

}
