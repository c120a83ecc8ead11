/*
 * Wraps an immutable long as an XNumber of type LONG. XNumber derives every other view of the
 * number from longValue, so dates read it as milliseconds since the epoch and durations as
 * milliseconds.
 */
package com.zallador.events.generator.configuration.model.xnumber;

/**
 * Number with long type.
 *
 */
public final class XLong extends XNumber
{
  private static final long serialVersionUID = -6139426418813504235L;
  private final long value;

  private XLong(long value)
  {
    this.value = value;
  }

  public static XLong valueOf(long value)
  {
    return new XLong(value);
  }

  /**
   * The value rounded to the nearest long.
   * 
   */
  public static XLong valueOf(double value)
  {
    // Math.round rounds half up (2.5 gives 3) and saturates. NaN gives 0, and values beyond the
    // long range give Long.MIN_VALUE or Long.MAX_VALUE.
    return new XLong(Math.round(value));
  }

  @Override
  public XType getXType()
  {
    return XType.LONG;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getValue()
  {
    return (T) Long.valueOf(this.value);
  }

  @Override
  public XNumber maxValue()
  {
    return valueOf(Long.MAX_VALUE);
  }

  @Override
  public XNumber zero()
  {
    return valueOf(0L);
  }

  @Override
  public long longValue()
  {
    return this.value;
  }
}
