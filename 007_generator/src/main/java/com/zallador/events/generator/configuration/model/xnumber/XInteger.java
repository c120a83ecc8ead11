package com.zallador.events.generator.configuration.model.xnumber;

import java.time.Duration;
import java.util.Date;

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
    return this.value;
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
    return Integer.toString(this.value);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + this.value;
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
    XInteger other = (XInteger) obj;
    if (this.value != other.value)
      return false;
    return true;
  }
}
