/*
 * Returns the smaller of two values as a new value of the type that XType.combine ranks highest
 * for the pair. The comparison uses that type's accessor, and the result is wrapped in that type's
 * class. A combined STRING type is handled as double, and UNKNOWN throws IllegalArgumentException.
 */
package com.zallador.events.generator.configuration.model.xnumber.operation;

import com.zallador.events.generator.configuration.model.xnumber.XBoolean;
import com.zallador.events.generator.configuration.model.xnumber.XDate;
import com.zallador.events.generator.configuration.model.xnumber.XDouble;
import com.zallador.events.generator.configuration.model.xnumber.XDuration;
import com.zallador.events.generator.configuration.model.xnumber.XFloat;
import com.zallador.events.generator.configuration.model.xnumber.XInteger;
import com.zallador.events.generator.configuration.model.xnumber.XLong;
import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.model.xnumber.XType;

public class XMin implements XCalcOperation
{
  @Override
  public XNumber exec(XNumber a, XNumber b)
  {
    XType type = XType.combine(a, b);
    switch (type)
    {
      case BOOLEAN:
        // Booleans compare as doubles, and the smaller double is passed to XBoolean.valueOf.
        return XBoolean.valueOf(Math.min(a.doubleValue(), b.doubleValue()));
      case DATE:
        // Because DATE outranks DURATION, a date paired with a duration compares as longs and
        // yields an XDate.
        return XDate.valueOf(Math.min(a.longValue(), b.longValue()));
      case DURATION:
        return XDuration.valueOf(Math.min(a.longValue(), b.longValue()));
      case DOUBLE:
      case STRING:
        // Math.min on doubles returns NaN if either side is NaN.
        return XDouble.valueOf(Math.min(a.doubleValue(), b.doubleValue()));
      case FLOAT:
        return XFloat.valueOf(Math.min(a.floatValue(), b.floatValue()));
      case LONG:
        return XLong.valueOf(Math.min(a.longValue(), b.longValue()));
      case INTEGER:
        return XInteger.valueOf(Math.min(a.intValue(), b.intValue()));
      default:
        break;
    }
    
    // UNKNOWN, the only type without a case, ends up here.
    throw new IllegalArgumentException("type=" + type);
  }
}
