package com.zallador.events.generator.configuration.model.xnumber;

import java.time.Duration;
import java.util.Date;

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
  public Date dateValue()
  {
    return new Date(this.value);
  }

  @Override
  public Duration durationValue()
  {
    return Duration.ofMillis(this.value);
  }

  @Override
  public boolean booleanValue()
  {
    return this.value != 0;
  }

  @Override
  public int intValue()
  {
    return (int) this.value;
  }

  @Override
  public long longValue()
  {
    return this.value;
  }

  @Override
  public float floatValue()
  {
    return this.value;
  }

  @Override
  public double doubleValue()
  {
    return this.value;
  }

  @Override
  public String toString()
  {
    return Long.toString(this.value);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (this.value ^ (this.value >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    XLong other = (XLong) obj;
    if (this.value != other.value)
      return false;
    return true;
  }
}
