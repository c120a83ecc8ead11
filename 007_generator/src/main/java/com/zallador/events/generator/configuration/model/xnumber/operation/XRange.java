/*
 * Clamps a into the range spanned by b and c in either order, provided min and max return the
 * smaller and larger value. E.g. a=15, b=10, c=5 gives max(15,5)=15, then min(15,10)=10.
 */
package com.zallador.events.generator.configuration.model.xnumber.operation;

import com.zallador.events.generator.configuration.model.xnumber.XNumber;

public final class XRange
{
  private XRange() { }
  
  public static XNumber exec(XNumber a, XNumber b, XNumber c)
  {
    return a.max(b.min(c)).min(b.max(c));
  }
}
