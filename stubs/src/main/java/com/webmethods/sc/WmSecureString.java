/*
 * Stand-in for the webMethods secure string, written for this project: holds a secret as characters.
 */
package com.webmethods.sc;

public class WmSecureString
{
  private final char[] value;

  public WmSecureString(String value)
  {
    this.value = value.toCharArray();
  }

  @Override
  public String toString()
  {
    return new String(value);
  }
}
