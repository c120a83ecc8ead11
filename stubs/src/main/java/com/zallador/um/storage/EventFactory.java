/*
 * Stand-in for the UM storage library, written for this project: creates the empty events
 * that a Storage fills when it reads its file back.
 */
package com.zallador.um.storage;

public abstract class EventFactory
{
  public abstract Event getEvent(int id);
}
