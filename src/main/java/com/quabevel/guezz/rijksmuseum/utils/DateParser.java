package com.quabevel.guezz.rijksmuseum.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses a date or a date with time in the ISO 8601 forms of {@link StringUtils}.
 */
public final class DateParser {

  public static Date parse(String value) throws InvalidDateException {
    // Date-time goes first: parse reads only a prefix, so the date form would also accept a
    // date-time and drop its time.
    for (SimpleDateFormat format : new SimpleDateFormat[] { StringUtils.DATETIMEFORMAT_ISO8601, StringUtils.DATEFORMAT_ISO8601 }) {
      try {
        return format.parse(value);
      } catch (ParseException e) {
        // try the next form
      }
    }
    throw new InvalidDateException(String.format("Invalid date \"%s\"", value));
  }

}
