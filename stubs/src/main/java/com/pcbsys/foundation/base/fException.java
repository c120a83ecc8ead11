/*
 * Stand-in for the Universal Messaging client class fException, written for this project (in-JVM realm).
 */
package com.pcbsys.foundation.base;

public class fException extends Exception
{
  private static final long serialVersionUID = 1L;
}
