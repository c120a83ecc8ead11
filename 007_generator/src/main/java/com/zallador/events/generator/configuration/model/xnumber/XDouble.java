package com.zallador.events.generator.configuration.model.xnumber;

import java.time.Duration;
import java.util.Date;

/**
 * Number with double type.
 *
 */
public final class XDouble extends XNumber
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
    return valueOf(Double.MAX_VALUE);
  }

  @Override
  public XNumber zero()
  {
    return valueOf(0d);
  }

  @Override
  public Date dateValue()
  {
    return new Date(Math.round(this.value));
  }

  @Override
  public Duration durationValue()
  {
    return Duration.ofMillis(Math.round(this.value));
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
    return (long) this.value;
  }

  @Override
  public float floatValue()
  {
    return (float) this.value;
  }

  @Override
  public double doubleValue()
  {
    return this.value;
  }

  @Override
  public String toString()
  {
    return Double.toString(this.value);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    long temp = Double.doubleToLongBits(this.value);
    result = prime * result + (int) (temp ^ (temp >>> 32));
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
    XDouble other = (XDouble) obj;
    if (Double.doubleToLongBits(this.value) != Double.doubleToLongBits(other.value))
      return false;
    return true;
  }
}
