/*
 * Wraps a number-like value as text, and keeps the typed number it came from when there is one.
 * The typed constructors build the matching X-number first and take the text from its toString.
 * The String constructor stores only the text and leaves the typed number null until it is needed.
 * Numeric accessors use the typed number when present; otherwise they parse the text through
 * XNumber.parse. Only maxValue, zero, getSuggestedDataType and getNumericValue store that parse
 * result. The reported type is always STRING, while the parsed type is exposed separately so
 * XType.combine can rank string operands.
 */
package com.zallador.events.generator.configuration.model.xnumber;

import com.zallador.events.generator.definition.RuleType;

import java.time.Duration;
import java.util.Date;

/**
 * Number with string type.
 *
 */
public final class XString extends XNumber 
{
  private static final long serialVersionUID = 1081296342555361052L;
  /**
   * Text form of the value. For typed constructors it is the typed number's toString; for
   * valueOf(String) it is the caller's text. It is the only field that equals and hashCode read.
   */
  private String value;
  /**
   * Typed number behind the text. It is null only after the String constructor, until one of the
   * caching methods parses the text into it.
   */
  private XNumber numeric;

  private XString (long value) 
  {
    this.numeric = XLong.valueOf(value);
    this.value = this.numeric.toString();
  }
  
  private XString (float value) 
  {
    this.numeric = XFloat.valueOf(value);
    this.value = this.numeric.toString();
  }
 
  private XString (double value) 
  {
    this.numeric = XDouble.valueOf(value);
    this.value = this.numeric.toString();
  }
  
  private XString (int value) 
  {
    this.numeric = XInteger.valueOf(value);
    this.value = this.numeric.toString();
  }
  
  private XString (Date value) 
  {
    this.numeric = XDate.valueOf(value);
    this.value = this.numeric.toString();
  }
  
  private XString (Duration value) 
  {
    this.numeric = XDuration.valueOf(value);
    this.value = this.numeric.toString();
  }
  
  private XString (boolean value) 
  {
    this.numeric = XBoolean.valueOf(value);
    this.value = this.numeric.toString();
  }
  
  /**
   * Leaves numeric null, so parsing, and any parse failure, happens on first numeric use rather
   * than at construction.
   */
  private XString (String value) 
  {
    this.numeric = null;
    this.value = value;
  }
  
  public XString (XNumber value) 
  {
    this.numeric = value;
    this.value = value.toString();
  }
  
  /**
   * The numeric type.
   * 
   */
  @Override
  public XType getXType()
  {
    return XType.STRING;
  }
  
  /**
   * The real object value.
   * 
   */
  @Override
  public <T> T getValue() 
  { 
    // Returns the text, not the number. Because the cast is unchecked, a caller that binds T to
    // anything but String gets a ClassCastException where it assigns the result.
    return (T)this.value;
  }
  
  /**
   * The string value.
   * 
   *
   */
  @Override
  public String toString()
  {
    return this.value;
  }

  @Override
  public XNumber maxValue()
  {
    // Parses once and keeps the result, so later calls, including the value accessors below, reuse
    // it instead of parsing again.
    if (this.numeric == null)
    {
      this.numeric = XNumber.parse(this.value);
    }
    return this.numeric.maxValue();
  }
  
  @Override
  public XString zero()
  {
    if (this.numeric == null)
    {
      this.numeric = XNumber.parse(this.value);
    }
    // Wraps the zero of the parsed type back into an XString, so its text is that zero's toString
    // and its reported type stays STRING.
    return new XString(this.numeric.zero());
  }
  
  public static <T extends XNumber> T valueOf(long value)
  {
    return (T) new XString(value);
  }

  public static <T extends XNumber> T valueOf(Long value)
  {
    // Unboxes first, so a null Long throws NullPointerException here; the other boxed overloads
    // behave the same way.
    return (T) new XString(value.longValue());
  }

  public static <T extends XNumber> T valueOf(int value)
  {
    return (T) new XString(value);
  }

  public static <T extends XNumber> T valueOf(Integer value)
  {
    return (T) new XString(value.intValue());
  }

  public static <T extends XNumber> T valueOf(float value)
  {
    return (T) new XString(value);
  }

  public static <T extends XNumber> T valueOf(Float value)
  {
    return (T) new XString(value.floatValue());
  }

  public static <T extends XNumber> T valueOf(double value)
  {
    return (T) new XString(value);
  }

  public static <T extends XNumber> T valueOf(Double value)
  {
    return (T) new XString(value.doubleValue());
  }

  public static <T extends XNumber> T valueOf(boolean value)
  {
    return (T) new XString(value);
  }

  public static <T extends XNumber> T valueOf(Boolean value)
  {
    return (T) new XString(value.booleanValue());
  }

  public static <T extends XNumber> T valueOf(Date value)
  {
    // Date, Duration and XNumber inputs pass through XNumber.checkValid before wrapping; the
    // primitive and boxed overloads skip that check.
    XNumber.checkValid(value);
    return (T) new XString(value);
  }

  public static <T extends XNumber> T valueOf(Duration value)
  {
    XNumber.checkValid(value);
    return (T) new XString(value);
  }
  
  public static XString valueOf(String numeric)
  {
    return new XString(numeric);
  }

  public static <T extends XNumber> T valueOf(XNumber value)
  {
    XNumber.checkValid(value);
    return (T) new XString(value);
  }

  @Override
  public Date dateValue()
  {
    if (this.numeric != null)
    {
      return this.numeric.dateValue();
    }
    // With no cached number the text is parsed on every call and the result is not stored, so
    // repeated calls on a string-built instance parse again. The other value accessors below
    // follow the same pattern.
    return XNumber.parse(this.value).dateValue();
  }

  @Override
  public Duration durationValue()
  {
    if (this.numeric != null)
    {
      return this.numeric.durationValue();
    }
    return XNumber.parse(this.value).durationValue();
  }

  @Override
  public int intValue()
  {
    if (this.numeric != null)
    {
      return this.numeric.intValue();
    }
    return XNumber.parse(this.value).intValue();
  }
  
  @Override
  public long longValue()
  {
    if (this.numeric != null)
    {
      return this.numeric.longValue();
    }
    return XNumber.parse(this.value).longValue();
  }
  
  @Override
  public float floatValue()
  {
    if (this.numeric != null)
    {
      return this.numeric.floatValue();
    }
    return XNumber.parse(this.value).floatValue();
  }
 
  @Override
  public double doubleValue() 
  {
    if (this.numeric != null)
    {
      return this.numeric.doubleValue();
    }
    return XNumber.parse(this.value).doubleValue();
  }
  
  @Override
  public boolean booleanValue() 
  { 
    if (this.numeric != null)
    {
      return this.numeric.booleanValue();
    }
    return XNumber.parse(this.value).booleanValue();
  }
  
  @Override
  public int hashCode() 
  {
    final int prime = 31;
    int result = 1;
    // Hashes only the text, to match equals, so two instances built from different typed numbers
    // are equal exactly when their toString forms match.
    result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
    return result;
  }
  
  @Override
  public boolean equals (Object obj) 
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    XString other = (XString) obj;
    if (this.value == null) 
    {
      if (other.value != null)
        return false;
    } 
    else if (!this.value.equals(other.value))
      return false;
    return true;
  }

  public XType getSuggestedDataType()
  {
    try
    {
      if (this.numeric == null)
      {
        this.numeric = XNumber.parse(this.value);
      }
      return this.numeric.getXType();
    }
    catch(IllegalArgumentException e)
    {
      
    }
    // Reached only when XNumber.parse throws IllegalArgumentException. Since numeric stays null,
    // the next call tries the parse again; other exception types propagate.
    return XType.UNKNOWN;
  }
  
  @Override
  public <T> T getNumericValue()
  {
    if (this.numeric == null)
    {
      this.numeric = XNumber.parse(this.value);
    }
    return this.numeric.getValue();
  }
  
  public <T> T getNumericValue(RuleType ruleType)
  {
    if (this.numeric == null)
    {
      // The rule type only affects the first parse. If numeric is already set, by a typed
      // constructor or an earlier parse, that value is reused and ruleType is ignored.
      this.numeric = XNumber.parse(this.value, ruleType);
    }
    return this.numeric.getValue();
  }
}
