package com.zallador.events.generator.configuration.model.xnumber;

import java.time.Duration;
import java.util.Date;

/**
 * Number with boolean type: false counts as 0, true as 1.
 *
 */
public final class XBoolean extends XNumber
{
  private static final long serialVersionUID = 7380551364628417086L;
  private final boolean value;

  private XBoolean(boolean value)
  {
    this.value = value;
  }

  public static XBoolean valueOf(boolean value)
  {
    return new XBoolean(value);
  }

  /**
   * True for a value other than 0.
   * 
   */
  public static XBoolean valueOf(int value)
  {
    return new XBoolean(value != 0);
  }

  /**
   * True for a value that does not round to 0.
   * 
   */
  public static XBoolean valueOf(double value)
  {
    return new XBoolean(Math.round(value) != 0);
  }

  @Override
  public XType getXType()
  {
    return XType.BOOLEAN;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getValue()
  {
    return (T) Boolean.valueOf(this.value);
  }

  @Override
  public XNumber maxValue()
  {
    return valueOf(true);
  }

  @Override
  public XNumber zero()
  {
    return valueOf(false);
  }

  @Override
  public Date dateValue()
  {
    return new Date(longValue());
  }

  @Override
  public Duration durationValue()
  {
    return Duration.ofMillis(longValue());
  }

  @Override
  public boolean booleanValue()
  {
    return this.value;
  }

  @Override
  public int intValue()
  {
    return this.value ? 1 : 0;
  }

  @Override
  public long longValue()
  {
    return intValue();
  }

  @Override
  public float floatValue()
  {
    return intValue();
  }

  @Override
  public double doubleValue()
  {
    return intValue();
  }

  @Override
  public String toString()
  {
    return Boolean.toString(this.value);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + (this.value ? 1231 : 1237);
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
    XBoolean other = (XBoolean) obj;
    if (this.value != other.value)
      return false;
    return true;
  }
}
