/*
 * Stand-in for the Universal Messaging client class nProtobufEvent, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

/** An event whose bytes are a protobuf message; the type name travels with the bytes. */
public class nProtobufEvent extends nConsumeEvent
{
  private final String typeName;

  public nProtobufEvent(byte[] data, String typeName)
  {
    super(data);
    this.typeName = typeName;
  }

  public String getTypeName()
  {
    return typeName;
  }

  @Override
  nConsumeEvent copy()
  {
    return new nProtobufEvent(getEventData(), typeName);
  }
}
