package com.zallador.events.json.api.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class converts a string representing a date time in XML format into a Date object.
 */
public final class DateConverter {

  private DateConverter() {
  }

  /**
   * Shared between calls, so it is only used inside synchronized (s_calendar).
   */
  private static Calendar          s_calendar         = Calendar.getInstance(); // don't
                                                                                // create
                                                                                // during
                                                                                // every
                                                                                // call
  private static Pattern           m_xsDateTimePattern;
  /**
   * SimpleDateFormat is not thread-safe, so formatting is done under the class lock.
   */
  private static SimpleDateFormat  m_xsDateTimeFormat;

  static {
    m_xsDateTimePattern = Pattern.compile("(-?\\d{4,})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d*))?(?:(?:Z)|([+-]\\d{2}:\\d{2}))?");
    m_xsDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
  }

  private static int decompose_xsDateTime(String date, Calendar output, String zeroes) {
    Matcher matcher = m_xsDateTimePattern.matcher(date.trim());

    if (!matcher.matches()) {
      throw new IllegalArgumentException(date);
    }

    // With "Z" or no offset, group 8 is null, so the ID becomes "GMTnull". Java does not recognise
    // it and falls back to GMT.
    output.setTimeZone(TimeZone.getTimeZone("GMT" + matcher.group(8)));
    output.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1, Integer.parseInt(matcher.group(3)),
        Integer.parseInt(matcher.group(4)), Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
    // set() keeps the milliseconds already in the shared calendar, so they are cleared here.
    // toDate adds the parsed fraction separately.
    output.set(Calendar.MILLISECOND, 0);

    String fraction = matcher.group(7);

    // Pads or cuts the fraction to the length of zeroes: ".5" gives 500, ".123456" gives 123, and
    // a bare "." gives 0.
    return (fraction == null) ? 0 : Integer.parseInt((fraction + zeroes).substring(0, zeroes.length()));
  }

  /**
   * Converts a formatted date/time string into a Date/Time object
   * 
   * @param dateTime
   *          Date/Time as String in XML format
   * @throws IllegalArgumentException
   *           if <code>dateTime</code> is syntactically malformed.
   * @return the Date/Time object.
   */
  public static Date toDate(String dateTime) {

    synchronized (s_calendar) {
      int milliseconds;

      milliseconds = decompose_xsDateTime(dateTime, s_calendar, "000");

      return (new Date(s_calendar.getTimeInMillis() + milliseconds));
    }
  }

  private static String toXMLFormat(Date dateTime, String fraction) {
    // Strips trailing zeros and drops a zero fraction, so ".050" becomes ".05" and ".000" becomes
    // "".
    fraction = fraction.replace('0', ' ').trim();
    fraction = (fraction.length() == 1) ? "" : fraction.replace(' ', '0');

    String s = "";

    synchronized (DateConverter.class) {
      s = m_xsDateTimeFormat.format(dateTime);

    }

    // Z prints the offset of the JVM default zone as +hhmm in the last five characters. The colon
    // is inserted here to give +hh:mm.
    int tzOffset = s.length() - 5; /* Java does not print ':' */

    return (s.substring(0, tzOffset) + fraction + s.substring(tzOffset, tzOffset + 3) + ':' + s.substring(tzOffset + 3));
  }

  /**
   * Converts a Date into a formatted date/time string
   * 
   * @param dateTime
   *          the Date/Time object.
   * @return Date/Time as String in XML format
   */
  public static String toXMLFormat(Date dateTime) {
    long milliValue = dateTime.getTime() % 1000;
    // dates before the epoch yield a negative remainder
    if (milliValue < 0) {
      milliValue += 1000;
    }
    String milli = Long.toString(milliValue);
    // Left-pads to three digits, so 7 gives ".007".
    String fraction = "." + "000".substring(milli.length()) + milli; // "000" is good for milliseconds

    return toXMLFormat(dateTime, fraction);
  }
}
