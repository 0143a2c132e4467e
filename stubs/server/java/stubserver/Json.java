/*
 * Part of the stand-in server (see StandInServer): writes maps, lists, strings, numbers and
 * booleans as JSON.
 */
package stubserver;

import java.util.List;
import java.util.Map;

final class Json {

  static String write(Object value) {
    StringBuilder sb = new StringBuilder();
    write(sb, value);
    return sb.toString();
  }

  private static void write(StringBuilder sb, Object value) {
    if (value instanceof Map) {
      sb.append('{');
      String sep = "";
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        sb.append(sep);
        write(sb, String.valueOf(e.getKey()));
        sb.append(':');
        write(sb, e.getValue());
        sep = ",";
      }
      sb.append('}');
    } else if (value instanceof List) {
      sb.append('[');
      String sep = "";
      for (Object item : (List<?>) value) {
        sb.append(sep);
        write(sb, item);
        sep = ",";
      }
      sb.append(']');
    } else if (value instanceof String) {
      sb.append('"');
      for (char c : ((String) value).toCharArray()) {
        if (c == '"' || c == '\\')
          sb.append('\\').append(c);
        else if (c < 0x20)
          sb.append(String.format("\\u%04x", (int) c));
        else
          sb.append(c);
      }
      sb.append('"');
    } else {
      sb.append(value);
    }
  }

}
