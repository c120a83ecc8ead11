/*
 * Storage entry that names the consumer a following data event is meant for. Only the consumer id
 * is serialized, and any entry read back is marked persistent.
 */
package com.zallador.events.routing.impl.ip;

import com.pcbsys.foundation.io.fEventInputStream;
import com.pcbsys.foundation.io.fEventOutputStream;
import com.zallador.um.storage.Event;

import java.io.IOException;

public class DestinationEvent extends Event
{
  public static final int ID = 0;

  private String consumerId;
  private boolean persistent;

  /**
   * Used when reading; read fills in the consumer id afterwards.
   */
  public DestinationEvent()
  {
  }

  public DestinationEvent(String consumerId, boolean persistent)
  {
    this.consumerId = consumerId;
    this.persistent = persistent;
  }

  public int getID()
  {
    return ID;
  }

  public boolean isPersistent()
  {
    return persistent;
  }

  @Override
  public void read(fEventInputStream eventInputStream) throws IOException, ClassNotFoundException
  {
    this.consumerId = eventInputStream.readString();
    // The persistent flag is not stored, so it is set to true for every entry read back.
    this.persistent = true;
  }

  @Override
  public void write(fEventOutputStream eventOutputStream) throws IOException
  {
    eventOutputStream.writeString(consumerId);
  }

  public String getConsumerId()
  {
    return consumerId;
  }

  @Override
  public String toString()
  {
    return "DestinationEvent [consumerIndex=" + consumerId + ", persistent=" + persistent + ", getKey()=" + getKey() + "]";
  }

}
