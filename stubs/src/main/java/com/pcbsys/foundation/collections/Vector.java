/*
 * Stand-in for the Universal Messaging client class Vector, written for this project (in-JVM realm).
 */
package com.pcbsys.foundation.collections;

public class Vector<E> extends java.util.Vector<E>
{
  private static final long serialVersionUID = 1L;

  public Vector(int initialCapacity)
  {
    super(initialCapacity);
  }
}
