/*
 * Draws a value between two bounds. Their order comes from min and max, so either argument may be
 * the lower one. The result is lower + r * (upper - lower), with r from XNumber.random(). It is
 * computed with the accessor of the combined type and wrapped in that type's class. A STRING pair
 * is handled as double, and UNKNOWN throws IllegalArgumentException.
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

public class XRandom implements XCalcOperation
{

  @Override
  public XNumber exec(XNumber a, XNumber b)
  {
    XNumber lower = a.min(b);
    XNumber upper = b.max(a);
    XType type = XType.combine(lower, upper);
    // If r lies in [0, 1), the result lies between lower and upper. E.g. lower 10, upper 20 and r
    // 0.25 give 12.5 before the typed valueOf receives it.
    double random = XNumber.random();
    switch (type)
    {
      case BOOLEAN:
        // The difference of the bounds is taken in the accessor's type, but multiplying by r makes
        // the whole expression a double. That double is what each typed valueOf below receives.
        return XBoolean.valueOf(lower.intValue() + random * (upper.intValue()-lower.intValue()));
      case DATE:
        return XDate.valueOf(lower.longValue() + random * (upper.longValue()-lower.longValue()));
      case DURATION:
        return XDuration.valueOf(lower.longValue() + random * (upper.longValue()-lower.longValue()));
      case DOUBLE:
      case STRING:
        return XDouble.valueOf(lower.doubleValue() + random * (upper.doubleValue()-lower.doubleValue()));
      case FLOAT:
        return XFloat.valueOf(lower.floatValue() + random * (upper.floatValue()-lower.floatValue()));
      case LONG:
        return XLong.valueOf(lower.longValue() + random * (upper.longValue()-lower.longValue()));
      case INTEGER:
        return XInteger.valueOf(lower.intValue() + random * (upper.intValue()-lower.intValue()));
      default:
        break;
    }
    
    // UNKNOWN, the only type without a case, ends up here.
    throw new IllegalArgumentException("type=" + type);
  }
}
