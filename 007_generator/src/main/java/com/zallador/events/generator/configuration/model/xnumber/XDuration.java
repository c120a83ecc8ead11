package com.zallador.events.generator.configuration.model.xnumber;

import java.time.Duration;

/**
 * Number with duration type; as a number it counts in milliseconds, as text it is in ISO-8601
 * format, e.g. PT1.5S.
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
  public Duration durationValue()
  {
    return this.value;
  }

  @Override
  public long longValue()
  {
    return this.value.toMillis();
  }
}
