/*
 * Ranks value types in declaration order and gives a two-operand operation the higher-ranked of
 * the two types. For string operands it looks through to the type their text parses to. UNKNOWN
 * ranks lowest and BOOLEAN highest, so any boolean operand makes the pair BOOLEAN.
 */
package com.zallador.events.generator.configuration.model.xnumber;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Type of a number; a higher ordinal wins when two types are combined.
 *
 */
public enum XType 
{
  UNKNOWN, STRING, INTEGER, LONG, FLOAT, DOUBLE, DURATION, DATE, BOOLEAN;
  
  /**
   * Lookup from ordinal to constant, filled once in declaration order; getXType returns null for
   * an ordinal outside 0 to 8.
   */
  private static final Map<Integer, XType> xtypeMap = new LinkedHashMap<Integer, XType>();

  static 
  {
    for (XType type : values())
    {
      xtypeMap.put(type.ordinal(), type);
    }
  }
  
  public static XType getXType(int ordinal)
  {
    return xtypeMap.get(ordinal);
  }
  
  public static XType combine(XType a, XType b)
  {
    // E.g. INTEGER (2) with DOUBLE (5) gives DOUBLE, and DURATION (6) with DATE (7) gives DATE.
    return XType.getXType(Math.max(a.ordinal(), b.ordinal()));
  }
  
  public static XType combine(XNumber a, XNumber b)
  {
    XType aType = a.getXType();
    XType bType = b.getXType();
    if (aType.equals(XType.STRING))
    {
      // Ranks a string operand by the type its text parses to, or as UNKNOWN when the text does
      // not parse.
      aType = ((XString) a).getSuggestedDataType();
    }
    if (bType.equals(XType.STRING))
    {
      bType = ((XString) b).getSuggestedDataType();
    }
    return combine(aType, bType);
  }
}
