/*
 * Storage entry that wraps one routed event. write stores the event's serialized bytes followed by
 * its type variant key, and read reverses that. On read it looks up the writer's schema in a
 * TypeRepository, using the type name given at construction plus the stored variant key. The first
 * constructor prepares an entry to be read; the second wraps an existing event to be written.
 */
package com.zallador.events.routing.impl.ip;

import com.pcbsys.foundation.io.fEventInputStream;
import com.pcbsys.foundation.io.fEventOutputStream;
import com.zallador.events.api.impl.InternalEventFactory;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.um.storage.Event;

import java.io.IOException;

public class DataEvent extends Event
{
  /**
   * Differs from DestinationEvent.ID, which is 0.
   */
  public static final int ID = 1;

  private String eventTypeName;
  private TypeRepository typeRepository;
  private boolean persistent;
  private com.zallador.events.Event desEvent;

  /**
   * For reading: desEvent stays null until read runs.
   */
  public DataEvent(TypeRepository typeRepository, String eventTypeName)
  {
    this.typeRepository = typeRepository;
    this.eventTypeName = eventTypeName;
  }

  public DataEvent(com.zallador.events.Event desEvent, boolean persistent)
  {
    this.desEvent = desEvent;
    this.persistent = persistent;
  }

  public int getID()
  {
    return ID;
  }

  public com.zallador.events.Event getErEvent()
  {
    return desEvent;
  }

  public boolean isPersistent()
  {
    return persistent;
  }

  @Override
  public void read(fEventInputStream eventInputStream) throws IOException
  {
    try
    {
      byte[] eventContents = eventInputStream.readByteArray();
      String writerVariantKey = eventInputStream.readString();
      // A missing schema is treated as an error rather than producing a null event, and it reaches
      // the caller wrapped in IOException.
      EventType writerSchema = typeRepository.getEventType(eventTypeName, writerVariantKey);
      if (writerSchema == null)
      {
        throw new EventRoutingException("Event type with name " + eventTypeName + " and variant key " + writerVariantKey + " was not found in the provided type repository.");
      }
      this.desEvent = InternalEventFactory.createEvent(eventContents, writerSchema);
      // The persistent flag is not serialized, so every entry read back counts as persistent.
      this.persistent = true;
    }
    catch (Exception e)
    {
      // Every failure, checked or unchecked, surfaces as IOException with the original cause
      // attached.
      throw new IOException(e);
    }
  }

  @Override
  public void write(fEventOutputStream eventOutputStream) throws IOException
  {
    try
    {
      // The field order must match read: the byte array first, then the variant key string.
      eventOutputStream.writeByteArray(desEvent.toBytes());
      eventOutputStream.writeString(desEvent.getTypeDefinition().getVariantKey());
    }
    catch (Exception e)
    {
      throw new IOException(e);
    }
  }

  @Override
  public String toString()
  {
    return "DataEvent [desEvent=" + desEvent + ", persistent=" + persistent + ", key=" + getKey() + "]";
  }

}
