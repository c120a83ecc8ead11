/*
 * Stand-in for the Universal Messaging foundation event output stream, written for this project:
 * a data output stream that also writes byte arrays and strings with their length.
 */
package com.pcbsys.foundation.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class fEventOutputStream extends DataOutputStream
{
  public fEventOutputStream(OutputStream out)
  {
    super(out);
  }

  public void writeByteArray(byte[] bytes) throws IOException
  {
    writeInt(bytes.length);
    write(bytes);
  }

  public void writeString(String value) throws IOException
  {
    writeUTF(value);
  }
}
