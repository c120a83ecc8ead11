package com.zallador.events.generator.configuration.model.xnumber;

import java.time.Duration;
import java.util.Date;

/**
 * Number with a floating point type: whole numbers are cut off towards zero, dates and durations
 * are rounded to whole milliseconds.
 *
 */
abstract class XFloatingPoint extends XNumber
{
  private static final long serialVersionUID = -4722389637066232712L;

  /**
   * The value rounded to whole milliseconds.
   * 
   */
  long roundedMillis()
  {
    return Math.round(doubleValue());
  }

  @Override
  public Date dateValue()
  {
    return new Date(roundedMillis());
  }

  @Override
  public Duration durationValue()
  {
    return Duration.ofMillis(roundedMillis());
  }

  @Override
  public boolean booleanValue()
  {
    return doubleValue() != 0;
  }

  @Override
  public int intValue()
  {
    return (int) doubleValue();
  }

  @Override
  public long longValue()
  {
    return (long) doubleValue();
  }
}
