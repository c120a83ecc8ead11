package com.zallador.events.generator.configuration.model.xnumber;

import com.zallador.events.json.api.impl.DateConverter;

import java.util.Date;

/**
 * Number with date type, in milliseconds since the epoch.
 *
 */
public final class XDate extends XNumber
{
  private static final long serialVersionUID = -8211146373920413446L;
  private final long value;

  private XDate(long value)
  {
    this.value = value;
  }

  public static XDate valueOf(Date value)
  {
    return new XDate(value.getTime());
  }

  /**
   * @param value milliseconds since the epoch
   */
  public static XDate valueOf(long value)
  {
    return new XDate(value);
  }

  /**
   * @param value milliseconds since the epoch, rounded to whole milliseconds
   */
  public static XDate valueOf(double value)
  {
    return new XDate(Math.round(value));
  }

  @Override
  public XType getXType()
  {
    return XType.DATE;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getValue()
  {
    return (T) new Date(this.value);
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

  /**
   * The date as xs:dateTime.
   * 
   */
  @Override
  public String toString()
  {
    return DateConverter.toXMLFormat(new Date(this.value));
  }
}
