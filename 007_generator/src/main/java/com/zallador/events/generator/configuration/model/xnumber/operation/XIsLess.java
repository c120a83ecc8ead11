/*
 * Tests whether the first value is below the second, reading both in the type XType.combine picks.
 * Any boolean operand makes it an int comparison, dates and durations compare as longs, and a
 * STRING or DOUBLE pair compares as doubles.
 */
package com.zallador.events.generator.configuration.model.xnumber.operation;

import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.model.xnumber.XType;

public final class XIsLess
{
  private XIsLess() { }
  
  public static boolean exec(XNumber a, XNumber b)
  {
    XType type = XType.combine(a, b);
    switch (type)
    {
      case BOOLEAN:
        return a.intValue() < b.intValue();
      case DOUBLE:
      case STRING:
        // With a NaN on either side, this comparison is false.
        return a.doubleValue() < b.doubleValue();
      case FLOAT:
        return a.floatValue() < b.floatValue();
      case INTEGER:
        return a.intValue() < b.intValue();
      case LONG:
      case DATE:
      case DURATION:
        return a.longValue() < b.longValue();
      default:
        break;
    }
    
    // UNKNOWN, the only type without a case, ends up here.
    throw new IllegalArgumentException("type=" + type);
  }
}
