package com.zallador.events.generator.configuration.model.xnumber;

import com.zallador.events.generator.configuration.model.xnumber.operation.XAdd;
import com.zallador.events.generator.configuration.model.xnumber.operation.XDiv;
import com.zallador.events.generator.configuration.model.xnumber.operation.XIsEqual;
import com.zallador.events.generator.configuration.model.xnumber.operation.XIsGreater;
import com.zallador.events.generator.configuration.model.xnumber.operation.XIsLess;
import com.zallador.events.generator.configuration.model.xnumber.operation.XIsNegative;
import com.zallador.events.generator.configuration.model.xnumber.operation.XIsPositive;
import com.zallador.events.generator.configuration.model.xnumber.operation.XIsZero;
import com.zallador.events.generator.configuration.model.xnumber.operation.XMax;
import com.zallador.events.generator.configuration.model.xnumber.operation.XMin;
import com.zallador.events.generator.configuration.model.xnumber.operation.XMul;
import com.zallador.events.generator.configuration.model.xnumber.operation.XRandom;
import com.zallador.events.generator.configuration.model.xnumber.operation.XRange;
import com.zallador.events.generator.configuration.model.xnumber.operation.XSub;
import com.zallador.events.generator.definition.RuleType;
import com.zallador.events.json.api.impl.DateConverter;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Random;

/**
 * Number of one of the types of {@link XType}, with the arithmetic and comparisons the generator
 * needs. The result type of an operation is given by {@link XType#combine(XNumber, XNumber)}.
 * Dates count in milliseconds since the epoch, durations in milliseconds. Unless a subclass
 * overrides them, the values of the other types follow from {@link #longValue()}.
 *
 */
public abstract class XNumber extends Number
{
  private static final long serialVersionUID = -2870313640563145337L;

  private static final Random RANDOM = new Random();

  /**
   * The numeric type.
   * 
   */
  public abstract XType getXType();

  /**
   * The real object value (Integer, Long, Float, Double, Boolean, Date, Duration or String).
   * 
   */
  public abstract <T> T getValue();

  public abstract XNumber maxValue();

  public abstract XNumber zero();

  public Date dateValue()
  {
    return new Date(longValue());
  }

  public Duration durationValue()
  {
    return Duration.ofMillis(longValue());
  }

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
   * The real object value of the number; for strings the value of the number they hold.
   * 
   */
  public <T> T getNumericValue()
  {
    return getValue();
  }

  @Override
  public String toString()
  {
    return getValue().toString();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + getValue().hashCode();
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
    XNumber other = (XNumber) obj;
    return getValue().equals(other.getValue());
  }

  public XNumber convertTo(XType type)
  {
    if (type == getXType())
    {
      return this;
    }
    switch (type)
    {
      case INTEGER:
        return XInteger.valueOf((int) roundedLongValue());
      case LONG:
        return XLong.valueOf(roundedLongValue());
      case FLOAT:
        return XFloat.valueOf(floatValue());
      case DOUBLE:
        return XDouble.valueOf(doubleValue());
      case BOOLEAN:
        return XBoolean.valueOf(roundedLongValue() != 0);
      case DATE:
        return XDate.valueOf(roundedLongValue());
      case DURATION:
        return XDuration.valueOf(roundedLongValue());
      case STRING:
        return new XString(this);
      default:
        break;
    }
    throw new IllegalArgumentException("type=" + type);
  }

  private long roundedLongValue()
  {
    switch (getXType())
    {
      case FLOAT:
      case DOUBLE:
      case STRING:
        return Math.round(doubleValue());
      default:
        return longValue();
    }
  }

  public XNumber add(XNumber... values)
  {
    XNumber result = this;
    for (XNumber value : values)
    {
      result = new XAdd().exec(result, value);
    }
    return result;
  }

  public XNumber sub(XNumber value)
  {
    return new XSub().exec(this, value);
  }

  public XNumber mul(XNumber value)
  {
    return new XMul().exec(this, value);
  }

  public XNumber div(XNumber value)
  {
    return new XDiv().exec(this, value);
  }

  public XNumber min(XNumber value)
  {
    return new XMin().exec(this, value);
  }

  public XNumber max(XNumber value)
  {
    return new XMax().exec(this, value);
  }

  /**
   * This number limited to the range between the two given numbers.
   * 
   */
  public XNumber range(XNumber lower, XNumber upper)
  {
    return XRange.exec(this, lower, upper);
  }

  public boolean isEqual(XNumber value)
  {
    return XIsEqual.exec(this, value);
  }

  public boolean isGreater(XNumber value)
  {
    return XIsGreater.exec(this, value);
  }

  public boolean isLess(XNumber value)
  {
    return XIsLess.exec(this, value);
  }

  public boolean isLess(double value)
  {
    return XIsLess.exec(this, XDouble.valueOf(value));
  }

  public boolean isPositive()
  {
    return XIsPositive.exec(this);
  }

  public boolean isNegative()
  {
    return XIsNegative.exec(this);
  }

  public boolean isZero()
  {
    return XIsZero.exec(this);
  }

  /**
   * The number for the given value: an XNumber is returned as it is, Integer, Long, Float,
   * Double, Boolean, Date, Duration and String give the matching XNumber, null gives null.
   * 
   */
  @SuppressWarnings("unchecked")
  public static <T extends XNumber> T valueOf(Object value)
  {
    if (value == null)
    {
      return null;
    }
    if (value instanceof XNumber)
    {
      return (T) value;
    }
    if (value instanceof Integer)
    {
      return (T) XInteger.valueOf(((Integer) value).intValue());
    }
    if (value instanceof Long)
    {
      return (T) XLong.valueOf(((Long) value).longValue());
    }
    if (value instanceof Float)
    {
      return (T) XFloat.valueOf(((Float) value).floatValue());
    }
    if (value instanceof Double)
    {
      return (T) XDouble.valueOf(((Double) value).doubleValue());
    }
    if (value instanceof Boolean)
    {
      return (T) XBoolean.valueOf(((Boolean) value).booleanValue());
    }
    if (value instanceof Date)
    {
      return (T) XDate.valueOf((Date) value);
    }
    if (value instanceof Duration)
    {
      return (T) XDuration.valueOf((Duration) value);
    }
    if (value instanceof String)
    {
      return (T) XString.valueOf((String) value);
    }
    throw new IllegalArgumentException("value=" + value + " (" + value.getClass().getName() + ")");
  }

  /**
   * Parses a number, a boolean, an xs:dateTime or an ISO-8601 duration; the type follows from the
   * text.
   * 
   * @throws IllegalArgumentException if the text is none of them
   */
  public static XNumber parse(String value)
  {
    if (value == null)
    {
      throw new IllegalArgumentException("value=null");
    }
    try
    {
      return XInteger.valueOf(Integer.parseInt(value));
    }
    catch (NumberFormatException e)
    {
    }
    try
    {
      return XLong.valueOf(Long.parseLong(value));
    }
    catch (NumberFormatException e)
    {
    }
    try
    {
      return XDouble.valueOf(Double.parseDouble(value));
    }
    catch (NumberFormatException e)
    {
    }
    if (value.equalsIgnoreCase(Boolean.TRUE.toString()) || value.equalsIgnoreCase(Boolean.FALSE.toString()))
    {
      return XBoolean.valueOf(Boolean.parseBoolean(value));
    }
    try
    {
      return XDate.valueOf(DateConverter.toDate(value));
    }
    catch (IllegalArgumentException e)
    {
    }
    return parseDuration(value);
  }

  /**
   * Parses the text as a value of the given rule type. A time is an xs:dateTime or an ISO-8601
   * duration.
   * 
   * @throws IllegalArgumentException if the text does not fit the rule type
   */
  public static XNumber parse(String value, RuleType ruleType)
  {
    if (value == null)
    {
      throw new IllegalArgumentException("value=null");
    }
    switch (ruleType)
    {
      case INT32:
        return XInteger.valueOf(Integer.parseInt(value));
      case INT64:
        return XLong.valueOf(Long.parseLong(value));
      case FLOAT32:
        return XFloat.valueOf(Float.parseFloat(value));
      case FLOAT64:
      case RATE:
        return XDouble.valueOf(Double.parseDouble(value));
      case BOOLEAN:
        return XBoolean.valueOf(Boolean.parseBoolean(value));
      case TIME:
        try
        {
          return XDate.valueOf(DateConverter.toDate(value));
        }
        catch (IllegalArgumentException e)
        {
          return parseDuration(value);
        }
      default:
        return parse(value);
    }
  }

  private static XNumber parseDuration(String value)
  {
    try
    {
      return XDuration.valueOf(Duration.parse(value));
    }
    catch (DateTimeParseException e)
    {
      throw new IllegalArgumentException(value, e);
    }
  }

  /**
   * The number of the given rule type for a string number; other numbers are returned as they are.
   * 
   * @return the number, or null if there is none or the string does not fit the rule type
   */
  public static XNumber parse(XNumber value, RuleType ruleType)
  {
    if (value instanceof XString)
    {
      try
      {
        return parse((String) value.getValue(), ruleType);
      }
      catch (IllegalArgumentException e)
      {
        return null;
      }
    }
    return value;
  }

  /**
   * The number a string number holds; other numbers are returned as they are.
   * 
   * @throws IllegalArgumentException if a string holds no number
   */
  public static XNumber parse(XNumber value)
  {
    if (value instanceof XString)
    {
      return parse((String) value.getValue());
    }
    return value;
  }

  /**
   * @throws IllegalArgumentException if the value is null
   */
  public static void checkValid(Object value)
  {
    if (value == null)
    {
      throw new IllegalArgumentException("value=null");
    }
  }

  /**
   * The smallest type that holds the given value: INTEGER or LONG for whole numbers, else DOUBLE.
   * 
   */
  public static XType getXType(double value)
  {
    if (value == Math.rint(value))
    {
      if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
      {
        return XType.INTEGER;
      }
      if (value >= Long.MIN_VALUE && value <= Long.MAX_VALUE)
      {
        return XType.LONG;
      }
    }
    return XType.DOUBLE;
  }

  public static XNumber convertTo(double value, XType type)
  {
    return XDouble.valueOf(value).convertTo(type);
  }

  /**
   * A random value in [0, 1).
   * 
   */
  public static double random()
  {
    return RANDOM.nextDouble();
  }

  /**
   * A random value of the standard normal distribution.
   * 
   */
  public static XNumber nextGaussian()
  {
    return XDouble.valueOf(RANDOM.nextGaussian());
  }

  /**
   * A random number between the two given numbers.
   * 
   */
  public static XNumber srandom(XNumber lower, XNumber upper)
  {
    return new XRandom().exec(lower, upper);
  }
}
