package com.zallador.events.generator.configuration.model.xnumber;

import java.time.Duration;
import java.util.Date;

/**
 * Number with duration type; as a number it counts in milliseconds.
 *
 */
public final class XDuration extends XNumber
{
  private static final long serialVersionUID = 5213590312468014123L;
  private final Duration value;

  private XDuration(Duration value)
  {
    this.value = value;
  }

  public static XDuration valueOf(Duration value)
  {
    return new XDuration(value);
  }

  /**
   * @param value milliseconds
   */
  public static XDuration valueOf(long value)
  {
    return new XDuration(Duration.ofMillis(value));
  }

  /**
   * @param value milliseconds, rounded to whole milliseconds
   */
  public static XDuration valueOf(double value)
  {
    return new XDuration(Duration.ofMillis(Math.round(value)));
  }

  @Override
  public XType getXType()
  {
    return XType.DURATION;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getValue()
  {
    return (T) this.value;
  }

  @Override
  public XNumber maxValue()
  {
    return valueOf(Long.MAX_VALUE);
  }

  @Override
  public XNumber zero()
  {
    return valueOf(Duration.ZERO);
  }

  @Override
  public Date dateValue()
  {
    return new Date(longValue());
  }

  @Override
  public Duration durationValue()
  {
    return this.value;
  }

  @Override
  public boolean booleanValue()
  {
    return longValue() != 0;
  }

  @Override
  public int intValue()
  {
    return (int) longValue();
  }

  @Override
  public long longValue()
  {
    return this.value.toMillis();
  }

  @Override
  public float floatValue()
  {
    return longValue();
  }

  @Override
  public double doubleValue()
  {
    return longValue();
  }

  /**
   * The duration in ISO-8601 format, e.g. PT1.5S.
   * 
   */
  @Override
  public String toString()
  {
    return this.value.toString();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + this.value.hashCode();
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
    XDuration other = (XDuration) obj;
    if (!this.value.equals(other.value))
      return false;
    return true;
  }
}
