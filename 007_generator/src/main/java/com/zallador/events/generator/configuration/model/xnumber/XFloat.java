/*
 * Wraps an immutable float as an XNumber of type FLOAT. It overrides only floatValue and
 * doubleValue; XFloatingPoint derives the rest from doubleValue, truncating towards zero for int
 * and long and rounding to whole milliseconds for dates and durations.
 */
package com.zallador.events.generator.configuration.model.xnumber;

/**
 * Number with float type.
 *
 */
public final class XFloat extends XFloatingPoint
{
  private static final long serialVersionUID = 2214907613424958436L;
  private final float value;

  private XFloat(float value)
  {
    this.value = value;
  }

  public static XFloat valueOf(float value)
  {
    return new XFloat(value);
  }

  public static XFloat valueOf(double value)
  {
    // The narrowing cast drops precision, and doubles beyond the float range become infinite.
    return new XFloat((float) value);
  }

  @Override
  public XType getXType()
  {
    return XType.FLOAT;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getValue()
  {
    return (T) Float.valueOf(this.value);
  }

  @Override
  public XNumber maxValue()
  {
    return valueOf(Float.MAX_VALUE);
  }

  @Override
  public XNumber zero()
  {
    return valueOf(0f);
  }

  @Override
  public float floatValue()
  {
    return this.value;
  }

  @Override
  public double doubleValue()
  {
    // Widening keeps the float's binary value, so 0.1f reads back as about 0.10000000149, not 0.1.
    return this.value;
  }
}
