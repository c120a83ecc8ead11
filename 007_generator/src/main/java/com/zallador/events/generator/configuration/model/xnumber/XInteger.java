/*
 * Wraps an immutable int as an XNumber of type INTEGER. Only longValue is overridden, so XNumber
 * derives intValue, floatValue, doubleValue, booleanValue, the date (milliseconds since the epoch)
 * and the duration (milliseconds) from it.
 */
package com.zallador.events.generator.configuration.model.xnumber;

/**
 * Number with integer type.
 *
 */
public final class XInteger extends XNumber
{
  private static final long serialVersionUID = 4592960743160591447L;
  private final int value;

  private XInteger(int value)
  {
    this.value = value;
  }

  public static XInteger valueOf(int value)
  {
    return new XInteger(value);
  }

  /**
   * The value rounded to the nearest integer.
   * 
   */
  public static XInteger valueOf(double value)
  {
    // Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2. The int cast then keeps only
    // the low 32 bits, so a rounded value outside the int range wraps around.
    return new XInteger((int) Math.round(value));
  }

  @Override
  public XType getXType()
  {
    return XType.INTEGER;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getValue()
  {
    return (T) Integer.valueOf(this.value);
  }

  @Override
  public XNumber maxValue()
  {
    return valueOf(Integer.MAX_VALUE);
  }

  @Override
  public XNumber zero()
  {
    return valueOf(0);
  }

  @Override
  public long longValue()
  {
    return this.value;
  }
}
