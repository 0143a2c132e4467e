/*
 * String checks and whole-stream reading, plus the shared date and time formats. All formats use
 * Locale.US, so digits and separators stay the same whatever the device locale.
 */
package com.quabevel.guezz.rijksmuseum.utils;

import com.quabevel.guezz.rijksmuseum.exception.GuezzException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * String helpers and the ISO 8601 forms in which dates and times go into a query.
 */
public final class StringUtils {

  public static final SimpleDateFormat DATEFORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
  public static final SimpleDateFormat TIMEFORMAT_ISO8601 = new SimpleDateFormat("HH:mm:ss", Locale.US);
  public static final SimpleDateFormat DATETIMEFORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

  public static boolean isBlank(String s) {
    // Null, empty and whitespace-only strings such as "  " all count as blank.
    return s == null || s.trim().length() == 0;
  }

  public static boolean isNotBlank(String s) {
    return !isBlank(s);
  }

  public static boolean equals(String s1, String s2) {
    // Null-safe: two nulls are equal, and a null never equals a non-null.
    return s1 == null ? s2 == null : s1.equals(s2);
  }

  /**
   * Reads the whole stream as text, line breaks and all.
   */
  public static String toStringPreservingWhitespace(InputStream is, String charsetName) {
    StringBuilder sb = new StringBuilder();
    try {
      Reader reader = new InputStreamReader(is, charsetName);
      // Reads in 4096-char chunks until the end of the stream; nothing is trimmed or split.
      char[] buffer = new char[4096];
      int n;
      while ((n = reader.read(buffer)) != -1)
        sb.append(buffer, 0, n);
      reader.close();
    } catch (IOException e) {
      // Any IOException, including one for an unknown charset name, surfaces as a GuezzException.
      throw new GuezzException(e);
    }
    return sb.toString();
  }

}
