package com.zallador.events.generator.configuration.model.xnumber;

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
  public long longValue()
  {
    return this.value ? 1 : 0;
  }
}
