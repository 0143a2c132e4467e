/*
 * Stand-in for the servers that the app talks to and that can't be had here: the Solr servers of
 * the interaction models and of the collection, the geocoder and the image host. It listens on
 * 127.0.0.1 as an HTTP proxy, so it gets every request with its full URL, and answers from the data
 * in stubs/server/data: the models core transforms a model document with its stylesheet; the
 * collection core searches, sorts, pages, counts facets, clusters and transforms the documents of
 * collection.xml; the geocoder looks places up in gazetteer.xml; the image host draws a small
 * placeholder.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServer {

  private static final List<String> INT_FIELDS = List.of("year", "height");
  private static final List<String> BOOL_FIELDS = List.of("onview");
  static final List<String> TEXT_FIELDS = List.of("title", "maker", "type", "description");

  private final HttpServer server;
  private final List<Map<String, List<String>>> collection = new ArrayList<>();
  private final List<Element> places = new ArrayList<>();

  public StandInServer(int port) throws Exception {
    NodeList docs = parse("collection.xml").getElementsByTagName("doc");
    for (int i = 0; i < docs.getLength(); i++) {
      Map<String, List<String>> doc = new LinkedHashMap<>();
      NodeList fields = ((Element) docs.item(i)).getElementsByTagName("field");
      for (int j = 0; j < fields.getLength(); j++) {
        Element field = (Element) fields.item(j);
        doc.computeIfAbsent(field.getAttribute("name"), k -> new ArrayList<>()).add(field.getTextContent());
      }
      collection.add(doc);
    }
    NodeList placeNodes = parse("gazetteer.xml").getElementsByTagName("place");
    for (int i = 0; i < placeNodes.getLength(); i++)
      places.add((Element) placeNodes.item(i));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.createContext("/", this::handle);
    server.start();
  }

  /**
   * Starts a server on a free port and makes it this JVM's HTTP proxy, as Android's proxy
   * setting reads it.
   */
  public static StandInServer startAsProxy() throws Exception {
    StandInServer server = new StandInServer(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
    return server;
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private static InputStream data(String name) {
    return StandInServer.class.getResourceAsStream("/stubdata/" + name);
  }

  private static org.w3c.dom.Document parse(String name) throws Exception {
    try (InputStream is = data(name)) {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    URI uri = exchange.getRequestURI();
    String host = uri.getHost() != null ? uri.getHost() : "";
    String path = uri.getPath();
    Map<String, List<String>> params = params(uri.getRawQuery());
    try {
      if (host.equals("models.example") && path.startsWith("/solr/models/select"))
        models(exchange, params);
      else if (host.equals("www.solr-prod.example") && path.startsWith("/solr/collection/select"))
        select(exchange, params);
      else if (host.equals("www.solr-prod.example") && path.startsWith("/solr/collection/suggest"))
        suggest(exchange, params);
      else if (host.equals("www.solr-prod.example") && path.startsWith("/about/"))
        answer(exchange, 200, "text/html", readData("about-" + path.substring(7)));
      else if (host.equals("maps.google.com") && path.equals("/maps/api/geocode/json"))
        geocode(exchange, params);
      else if (host.equals("images.example") && path.endsWith(".png"))
        answer(exchange, 200, "image/png", placeholderPng(path));
      else
        answer(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      // Any failure answers 500 with the exception's text, including a query the parser rejects;
      // Solr answers a malformed query with 400 and an error in the requested format.
      answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  private static byte[] readData(String name) throws IOException {
    try (InputStream is = data(name)) {
      if (is == null)
        throw new IOException("No such page: " + name);
      return is.readAllBytes();
    }
  }

  private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType + (contentType.startsWith("image") ? "" : "; charset=UTF-8"));
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(body);
    }
  }

  static Map<String, List<String>> params(String rawQuery) {
    Map<String, List<String>> params = new LinkedHashMap<>();
    if (rawQuery != null)
      for (String pair : rawQuery.split("&")) {
        if (pair.isEmpty())
          continue;
        int eq = pair.indexOf('=');
        String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
        String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
      }
    return params;
  }

  private static String param(Map<String, List<String>> params, String name, String defaultValue) {
    List<String> values = params.get(name);
    return values == null || values.isEmpty() ? defaultValue : values.get(0);
  }

  // ---- the models core

  private void models(HttpExchange exchange, Map<String, List<String>> params) throws Exception {
    String q = param(params, "q", "");
    List<Map<String, List<String>>> docs = new ArrayList<>();
    // Only a q of the form id:<value> can find a document here; Solr would run any other query
    // too.
    if (q.startsWith("id:")) {
      String id = q.substring(3);
      try (InputStream is = data("model-" + id + ".xml")) {
        if (is != null) {
          String model = new String(is.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("^<\\?xml[^>]*\\?>", "");
          Map<String, List<String>> doc = new LinkedHashMap<>();
          doc.put("id", List.of(id));
          doc.put("model", List.of(model));
          docs.add(doc);
        }
      }
    }
    write(exchange, params, docs, docs.size(), 0, Map.of());
  }

  // ---- the collection core

  private void select(HttpExchange exchange, Map<String, List<String>> params) throws Exception {
    SolrQuery query = new SolrQuery(params);
    List<Map<String, List<String>>> hits = new ArrayList<>();
    for (Map<String, List<String>> doc : collection)
      if (query.matches(doc))
        hits.add(doc);
    String sort = param(params, "sort", "score desc");
    hits.sort(query.comparator(sort));
    Map<String, Object> extra = new LinkedHashMap<>();
    if (params.containsKey("facet.field")) {
      Map<String, Object> facetFields = new LinkedHashMap<>();
      for (String field : params.get("facet.field"))
        facetFields.put(field, facetCounts(field, hits));
      extra.put("facet_counts", Map.of("facet_fields", facetFields));
    }
    if ("cluster".equals(param(params, "wt", "xml"))) {
      int count = Integer.parseInt(param(params, "cluster.count", "5"));
      String field = param(params, "cluster.field.name", "location");
      answer(exchange, 200, "application/json", Json.write(Map.of("clusters",
          Map.of("cluster", Clusters.of(hits, field, count)))).getBytes(StandardCharsets.UTF_8));
      return;
    }
    int start = Integer.parseInt(param(params, "start", "0"));
    long rows = Long.parseLong(param(params, "rows", "10"));
    List<Map<String, List<String>>> page = hits.subList(Math.min(start, hits.size()),
        (int) Math.min(hits.size(), start + rows));
    write(exchange, params, fields(page, param(params, "fl", "*")), hits.size(), start, extra);
  }

  private List<List<Object>> facetCounts(String field, List<Map<String, List<String>>> hits) {
    // Lists every value the field has anywhere in the collection, zero counts included, by count
    // and then by value; facet.limit, facet.mincount and facet.sort are ignored, whereas Solr cuts
    // the list at 100 by default.
    Map<String, Integer> counts = new LinkedHashMap<>();
    for (Map<String, List<String>> doc : collection)
      for (String value : doc.getOrDefault(field, List.of()))
        counts.putIfAbsent(value, 0);
    for (Map<String, List<String>> doc : hits)
      for (String value : new TreeSet<>(doc.getOrDefault(field, List.of())))
        counts.merge(value, 1, Integer::sum);
    List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
    entries.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
    List<List<Object>> result = new ArrayList<>();
    for (Map.Entry<String, Integer> e : entries)
      result.add(List.of(e.getKey(), e.getValue()));
    return result;
  }

  private static List<Map<String, List<String>>> fields(List<Map<String, List<String>>> docs, String fl) {
    if (fl.equals("*"))
      return docs;
    // Splits fl at commas only; Solr also accepts spaces and pseudo-fields such as score, which
    // match nothing here.
    List<String> names = List.of(fl.split(","));
    List<Map<String, List<String>>> result = new ArrayList<>();
    for (Map<String, List<String>> doc : docs) {
      Map<String, List<String>> selected = new LinkedHashMap<>();
      for (Map.Entry<String, List<String>> e : doc.entrySet())
        if (names.contains(e.getKey()))
          selected.put(e.getKey(), e.getValue());
      result.add(selected);
    }
    return result;
  }

  private void write(HttpExchange exchange, Map<String, List<String>> params, List<Map<String, List<String>>> docs,
      int numFound, int start, Map<String, Object> extra) throws Exception {
    String wt = param(params, "wt", "xml");
    if (wt.equals("json")) {
      List<Object> jsonDocs = new ArrayList<>();
      for (Map<String, List<String>> doc : docs) {
        Map<String, Object> jsonDoc = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : doc.entrySet())
          jsonDoc.put(e.getKey(), e.getValue().size() > 1 ? e.getValue() : typed(e.getKey(), e.getValue().get(0)));
        jsonDocs.add(jsonDoc);
      }
      Map<String, Object> response = new LinkedHashMap<>();
      response.put("responseHeader", Map.of("status", 0));
      response.put("response", Map.of("numFound", numFound, "start", start, "docs", jsonDocs));
      response.putAll(extra);
      answer(exchange, 200, "application/json", Json.write(response).getBytes(StandardCharsets.UTF_8));
      return;
    }
    // The facet counts in extra reach only the JSON output; Solr includes them in XML too, and so
    // in the input to the stylesheet.
    String xml = solrXml(docs, numFound, start);
    if (wt.equals("xslt")) {
      Transformer transformer = TransformerFactory.newInstance().newTransformer(
          new StreamSource(new java.io.ByteArrayInputStream(readData("xsl/" + param(params, "tr", "")))));
      StringWriter out = new StringWriter();
      transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
      String mediaType = transformer.getOutputProperty("media-type");
      answer(exchange, 200, mediaType != null ? mediaType : "application/xml", out.toString().getBytes(StandardCharsets.UTF_8));
    } else {
      answer(exchange, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
  }

  private static Object typed(String field, String value) {
    if (INT_FIELDS.contains(field))
      return Integer.valueOf(value);
    if (BOOL_FIELDS.contains(field))
      return Boolean.valueOf(value);
    return value;
  }

  private static String solrXml(List<Map<String, List<String>>> docs, int numFound, int start) {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>"
        + "<lst name=\"responseHeader\"><int name=\"status\">0</int></lst>");
    sb.append(String.format("<result name=\"response\" numFound=\"%d\" start=\"%d\">", numFound, start));
    for (Map<String, List<String>> doc : docs) {
      sb.append("<doc>");
      for (Map.Entry<String, List<String>> e : doc.entrySet()) {
        String tag = INT_FIELDS.contains(e.getKey()) ? "int" : BOOL_FIELDS.contains(e.getKey()) ? "bool" : "str";
        if (e.getValue().size() > 1) {
          sb.append("<arr name=\"").append(e.getKey()).append("\">");
          for (String v : e.getValue())
            sb.append('<').append(tag).append('>').append(escape(v)).append("</").append(tag).append('>');
          sb.append("</arr>");
        } else {
          sb.append('<').append(tag).append(" name=\"").append(e.getKey()).append("\">")
              .append(escape(e.getValue().get(0))).append("</").append(tag).append('>');
        }
      }
      sb.append("</doc>");
    }
    return sb.append("</result></response>").toString();
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // ---- the suggester

  private void suggest(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
    String prefix = param(params, "q", "").toLowerCase(Locale.ROOT);
    // All words that start with the prefix come back in alphabetical order; Solr's suggester ranks
    // them by weight, stops at spellcheck.count and also gives each entry startOffset and
    // endOffset.
    TreeSet<String> words = new TreeSet<>();
    for (Map<String, List<String>> doc : collection)
      for (String field : TEXT_FIELDS)
        for (String value : doc.getOrDefault(field, List.of()))
          for (String word : SolrQuery.tokens(value))
            if (word.startsWith(prefix) && !prefix.isEmpty())
              words.add(word);
    Map<String, Object> suggestion = new LinkedHashMap<>();
    suggestion.put("numFound", words.size());
    suggestion.put("suggestion", new ArrayList<>(words));
    answer(exchange, 200, "application/json", Json.write(Map.of("spellcheck",
        Map.of("suggestions", List.of(prefix, suggestion)))).getBytes(StandardCharsets.UTF_8));
  }

  // ---- the geocoder

  private void geocode(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
    String address = param(params, "address", "").trim().toLowerCase(Locale.ROOT);
    String components = param(params, "components", "");
    String country = components.startsWith("country:") ? components.substring(8) : null;
    double[] bounds = null;
    // Here bounds drops the places outside the box, whereas Google's geocoder only biases results
    // towards it and may return places beyond it.
    if (params.containsKey("bounds")) {
      String[] corners = param(params, "bounds", "").split("[|,]");
      bounds = new double[4];
      for (int i = 0; i < 4; i++)
        bounds[i] = Double.parseDouble(corners[i]);
    }
    List<Object> results = new ArrayList<>();
    for (Element place : places) {
      String name = place.getAttribute("name");
      double lat = Double.parseDouble(place.getAttribute("lat"));
      double lng = Double.parseDouble(place.getAttribute("lng"));
      // The address must equal the whole name or its first comma-separated part, ignoring case;
      // Google's geocoder also resolves partial or loosely written addresses.
      boolean named = name.toLowerCase(Locale.ROOT).equals(address)
          || name.split(",")[0].trim().toLowerCase(Locale.ROOT).equals(address);
      boolean inCountry = country == null || country.equals(place.getAttribute("country"));
      boolean inBounds = bounds == null
          || (lat >= bounds[0] && lng >= bounds[1] && lat <= bounds[2] && lng <= bounds[3]);
      if (named && inCountry && inBounds) {
        // Each component carries only short_name, and each result has no types or place_id;
        // Google's results give long_name, short_name and types for every component.
        List<Object> addressComponents = new ArrayList<>();
        String[] parts = name.split(",");
        for (int i = 0; i < parts.length - 1; i++)
          addressComponents.add(Map.of("short_name", parts[i].trim()));
        addressComponents.add(Map.of("short_name", place.getAttribute("country")));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("address_components", addressComponents);
        result.put("formatted_address", name);
        result.put("geometry", Map.of("location", Map.of("lat", lat, "lng", lng)));
        results.add(result);
      }
    }
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("results", results);
    response.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    answer(exchange, 200, "application/json", Json.write(response).getBytes(StandardCharsets.UTF_8));
  }

  // ---- the image host

  /**
   * A 32 by 32 square in a colour that the image's name picks.
   */
  static byte[] placeholderPng(String name) throws IOException {
    int size = 32;
    int rgb = name.hashCode() & 0x7f7f7f;
    byte[] raw = new byte[size * (1 + size * 3)];
    for (int y = 0; y < size; y++)
      for (int x = 0; x < size; x++) {
        int i = y * (1 + size * 3) + 1 + x * 3;
        raw[i] = (byte) (rgb >> 16);
        raw[i + 1] = (byte) (rgb >> 8);
        raw[i + 2] = (byte) rgb;
      }
    Deflater deflater = new Deflater();
    deflater.setInput(raw);
    deflater.finish();
    byte[] buffer = new byte[raw.length];
    int length = deflater.deflate(buffer);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
    chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
    chunk(png, "IDAT", java.util.Arrays.copyOf(buffer, length));
    chunk(png, "IEND", new byte[0]);
    return png.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
    byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
    out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
    out.write(typeBytes);
    out.write(data);
    CRC32 crc = new CRC32();
    crc.update(typeBytes);
    crc.update(data);
    out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
  }

  static Comparator<Map<String, List<String>>> byField(String field) {
    return Comparator.comparing(doc -> doc.getOrDefault(field, List.of("")).get(0),
        INT_FIELDS.contains(field) ? Comparator.comparingDouble(v -> v.isEmpty() ? Double.MAX_VALUE : Double.parseDouble(v))
            : Comparator.<String>naturalOrder());
  }

}
