/*
 * Multiplies two values in double precision, then converts the product to the type XType.combine
 * picks for the pair. E.g. 3 times 4 gives 12.0 before that conversion.
 */
package com.zallador.events.generator.configuration.model.xnumber.operation;

import com.zallador.events.generator.configuration.model.xnumber.XNumber;
import com.zallador.events.generator.configuration.model.xnumber.XType;

public class XMul implements XCalcOperation
{
  @Override
  public XNumber exec(XNumber a, XNumber b)
  {
    XType type = XType.combine(a, b);
    double result = a.doubleValue() * b.doubleValue();
    return XNumber.valueOf(result).convertTo(type);
  }
}
