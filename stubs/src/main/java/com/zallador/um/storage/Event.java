/*
 * Stand-in for the UM storage library, written for this project: an event kept in a Storage.
 * The storage assigns its key; subclasses name their type by an id and write and read their content.
 */
package com.zallador.um.storage;

import com.pcbsys.foundation.io.fEventInputStream;
import com.pcbsys.foundation.io.fEventOutputStream;

import java.io.IOException;

public abstract class Event
{
  private long key = -1;

  /**
   * Returns the key the storage gave this event, or -1 before it is stored.
   */
  public long getKey()
  {
    return key;
  }

  void setKey(long key)
  {
    this.key = key;
  }

  /**
   * Returns the id by which an EventFactory creates an empty event of this kind.
   */
  public abstract int getID();

  public abstract void read(fEventInputStream in) throws IOException, ClassNotFoundException;

  public abstract void write(fEventOutputStream out) throws IOException;
}
