/*
 * Shared contract for binary operations that take two values and return a computed value.
 */
package com.zallador.events.generator.configuration.model.xnumber.operation;

import com.zallador.events.generator.configuration.model.xnumber.XNumber;

public interface XCalcOperation
{
  public XNumber exec(XNumber a, XNumber b);
}
