/*
 * Divides two values in double precision and converts the quotient to a result type. That type is
 * the combined operand type, raised to the quotient's own reported type when that one ranks
 * higher.
 */
package com.zallador.events.generator.configuration.model.xnumber.operation;

import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.model.xnumber.XType;

public class XDiv implements XCalcOperation
{
  @Override
  public XNumber exec(XNumber a, XNumber b)
  {
    XType type = XType.combine(a, b);
    // Double division does not throw on a zero divisor; it yields infinity or NaN, which then goes
    // to XNumber.getXType.
    double resultValue = a.doubleValue() / b.doubleValue();
    XType resultType = XNumber.getXType(resultValue);
    type = XType.combine(resultType, type);
    return XNumber.convertTo(resultValue, type);
  }
}
