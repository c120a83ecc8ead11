package com.zallador.events.generator.configuration.model.xnumber;

import java.time.Duration;
import java.util.Date;

/**
 * Number with float type.
 *
 */
public final class XFloat extends XNumber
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
    return Float.toString(this.value);
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + Float.floatToIntBits(this.value);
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
    XFloat other = (XFloat) obj;
    if (Float.floatToIntBits(this.value) != Float.floatToIntBits(other.value))
      return false;
    return true;
  }
}
