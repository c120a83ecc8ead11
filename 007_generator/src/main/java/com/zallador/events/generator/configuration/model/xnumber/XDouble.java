/*
 * Wraps a double as an XNumber of the DOUBLE kind, supplying its boxed value, its zero and the
 * largest finite double as its maximum.
 */
package com.zallador.events.generator.configuration.model.xnumber;

/**
 * Number with double type.
 *
 */
public final class XDouble extends XFloatingPoint
{
  private static final long serialVersionUID = -3401837652263117869L;
  private final double value;

  private XDouble(double value)
  {
    this.value = value;
  }

  public static XDouble valueOf(double value)
  {
    return new XDouble(value);
  }

  @Override
  public XType getXType()
  {
    return XType.DOUBLE;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getValue()
  {
    return (T) Double.valueOf(this.value);
  }

  @Override
  public XNumber maxValue()
  {
    // Double.MAX_VALUE is the largest finite positive double, not infinity.
    return valueOf(Double.MAX_VALUE);
  }

  @Override
  public XNumber zero()
  {
    return valueOf(0d);
  }

  @Override
  public float floatValue()
  {
    // Narrowing to float can lose precision, and magnitudes beyond the float range become
    // infinity.
    return (float) this.value;
  }

  @Override
  public double doubleValue()
  {
    return this.value;
  }
}
