/*
 * Tests whether a value reads as zero in double form, so -0.0 also counts as zero.
 */
package com.zallador.events.generator.configuration.model.xnumber.operation;

import com.zallador.events.generator.configuration.model.xnumber.XNumber;

public final class XIsZero
{
  private XIsZero() { }
  
  public static boolean exec (XNumber a)
  {
    return a.doubleValue() == 0;
  }
}
