/*
 * Tests whether a value is above zero by reading it as a double, whatever its type.
 */
package com.zallador.events.generator.configuration.model.xnumber.operation;

import com.zallador.events.generator.configuration.model.xnumber.XNumber;

public final class XIsPositive
{
  private XIsPositive() { }
  
  public static boolean exec(XNumber a)
  {
    return a.doubleValue() > 0;
  }
}
