/*
 * Stand-in for the Universal Messaging foundation event input stream, written for this project:
 * a data input stream that also reads the byte arrays and strings written by fEventOutputStream.
 */
package com.pcbsys.foundation.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class fEventInputStream extends DataInputStream
{
  public fEventInputStream(InputStream in)
  {
    super(in);
  }

  public byte[] readByteArray() throws IOException
  {
    byte[] bytes = new byte[readInt()];
    readFully(bytes);
    return bytes;
  }

  public String readString() throws IOException
  {
    return readUTF();
  }
}
