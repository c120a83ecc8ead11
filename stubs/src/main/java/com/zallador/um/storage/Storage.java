/*
 * Stand-in for the UM storage library, written for this project: a keyed, append-only event store.
 * Events are held in memory under increasing keys. Persistent events, and their removal, are also
 * appended to a file, so that a new Storage on the same file reads them back through an EventFactory.
 * The file is created with the first persistent event, rewritten when it holds more removed records
 * than live ones, and deleted on close when no persistent event is left.
 */
package com.zallador.um.storage;

import com.pcbsys.foundation.io.fEventInputStream;
import com.pcbsys.foundation.io.fEventOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Storage
{
  private static final byte ADD = 1;
  private static final byte REMOVE = 2;
  private static final byte NEXT_KEY = 3;

  /** Tag, key, event id and content length. */
  private static final int ADD_HEADER_SIZE = 1 + 8 + 4 + 4;
  private static final int KEY_RECORD_SIZE = 1 + 8;

  private static final int COMPACT_THRESHOLD = 1000;

  private final File file;
  private final EventFactory factory;

  private final TreeMap<Long, Event> events = new TreeMap<>();

  /** The size of the record in the file of each persistent event. */
  private final Map<Long, Integer> records = new HashMap<>();

  private long nextKey;
  private long liveBytes;
  private long removedRecords;

  private FileOutputStream fileOut;
  private fEventOutputStream out;

  /**
   * Opens the storage kept in the given file, reading back the events it holds.
   */
  public Storage(File file, EventFactory factory) throws IOException
  {
    this.file = file;
    this.factory = factory;
    if (file.exists())
    {
      readFile();
    }
  }

  /**
   * Stores the events under consecutive keys, in their order, and writes them to the file if persistent.
   * Either all of them are stored or none.
   */
  public synchronized void add(Event[] newEvents, boolean persistent) throws IOException
  {
    long key = nextKey;
    if (persistent)
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      fEventOutputStream recordsOut = new fEventOutputStream(bytes);
      int[] sizes = new int[newEvents.length];
      for (int i = 0; i < newEvents.length; i++)
      {
        int start = recordsOut.size();
        writeAddRecord(recordsOut, key + i, newEvents[i]);
        sizes[i] = recordsOut.size() - start;
      }
      output().write(bytes.toByteArray());
      out.flush();
      for (int i = 0; i < newEvents.length; i++)
      {
        records.put(key + i, sizes[i]);
        liveBytes += sizes[i];
      }
    }
    for (Event event : newEvents)
    {
      event.setKey(key);
      events.put(key, event);
      key++;
    }
    nextKey = key;
  }

  public synchronized Event get(long key)
  {
    return events.get(key);
  }

  /**
   * Removes the event with the given key; with compact, the file is rewritten when most of it is removed records.
   *
   * @return the removed event, or null if there was none under the key
   */
  public synchronized Event remove(long key, boolean compact) throws IOException
  {
    Event event = events.remove(key);
    Integer size = records.remove(key);
    if (size != null)
    {
      output().writeByte(REMOVE);
      out.writeLong(key);
      out.flush();
      liveBytes -= size;
      removedRecords++;
      if (compact && removedRecords >= COMPACT_THRESHOLD && removedRecords > records.size())
      {
        compact();
      }
    }
    return event;
  }

  /**
   * Returns the stored events in the order of their keys.
   */
  public synchronized List<Event> getEvents()
  {
    return new ArrayList<>(events.values());
  }

  /**
   * Returns the smallest key stored, or the next key if the storage is empty.
   */
  public synchronized long getFirstKey()
  {
    return events.isEmpty() ? nextKey : events.firstKey();
  }

  /**
   * Returns the last key given, stored or removed since.
   */
  public synchronized long getLastKey()
  {
    return nextKey - 1;
  }

  public synchronized int size()
  {
    return events.size();
  }

  /**
   * Writes the file through to the disk, telling the listener when it starts and when it ends or fails.
   */
  public void sync(StorageSyncListener listener)
  {
    listener.started(this);
    try
    {
      synchronized (this)
      {
        if (out != null)
        {
          out.flush();
          fileOut.getFD().sync();
        }
      }
      listener.completed(this);
    }
    catch (IOException e)
    {
      listener.failed(e);
    }
  }

  /**
   * Returns the size in bytes of the stored events, as they are written.
   */
  public synchronized long getUsedMemorySize() throws IOException
  {
    fEventOutputStream counter = new fEventOutputStream(OutputStream.nullOutputStream());
    for (Event event : events.values())
    {
      event.write(counter);
    }
    return counter.size();
  }

  /**
   * Returns the size of the file in bytes, 0 if there is none.
   */
  public synchronized long getFileSize()
  {
    return file.length();
  }

  /**
   * Returns the share of the file, in percent, taken by records that are no longer needed.
   */
  public synchronized long getFreeSpacePercentage()
  {
    long fileSize = file.length();
    return fileSize == 0 ? 0 : (fileSize - liveBytes) * 100 / fileSize;
  }

  /**
   * Writes the file through to the disk and closes it; the file is deleted if no persistent event is left.
   */
  public synchronized void close() throws IOException
  {
    if (out != null)
    {
      out.flush();
      fileOut.getFD().sync();
      closeOutput();
    }
    if (records.isEmpty())
    {
      Files.deleteIfExists(file.toPath());
    }
  }

  private fEventOutputStream output() throws IOException
  {
    if (out == null)
    {
      Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
      fileOut = new FileOutputStream(file, true);
      out = new fEventOutputStream(new BufferedOutputStream(fileOut));
    }
    return out;
  }

  private void closeOutput() throws IOException
  {
    out.close();
    out = null;
    fileOut = null;
  }

  private static void writeAddRecord(fEventOutputStream recordsOut, long key, Event event) throws IOException
  {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    event.write(new fEventOutputStream(content));
    recordsOut.writeByte(ADD);
    recordsOut.writeLong(key);
    recordsOut.writeInt(event.getID());
    recordsOut.writeByteArray(content.toByteArray());
  }

  /**
   * Rewrites the file with the live persistent events only, keeping the next key.
   */
  private void compact() throws IOException
  {
    File tempFile = new File(file.getPath() + ".tmp");
    try (FileOutputStream tempFileOut = new FileOutputStream(tempFile))
    {
      fEventOutputStream tempOut = new fEventOutputStream(new BufferedOutputStream(tempFileOut));
      tempOut.writeByte(NEXT_KEY);
      tempOut.writeLong(nextKey);
      liveBytes = 0;
      for (Map.Entry<Long, Event> entry : events.entrySet())
      {
        if (records.containsKey(entry.getKey()))
        {
          int start = tempOut.size();
          writeAddRecord(tempOut, entry.getKey(), entry.getValue());
          int size = tempOut.size() - start;
          records.put(entry.getKey(), size);
          liveBytes += size;
        }
      }
      tempOut.flush();
      tempFileOut.getFD().sync();
    }
    closeOutput();
    Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    removedRecords = 0;
  }

  /**
   * Reads the events back from the file. A record cut short at the end (by a crash while writing) ends the
   * reading, and the file is cut back to the last whole record.
   */
  private void readFile() throws IOException
  {
    long validLength = 0;
    try (fEventInputStream in = new fEventInputStream(new BufferedInputStream(new FileInputStream(file))))
    {
      while (true)
      {
        byte tag = in.readByte();
        if (tag == ADD)
        {
          long key = in.readLong();
          int id = in.readInt();
          byte[] content = in.readByteArray();
          Event event = factory.getEvent(id);
          event.read(new fEventInputStream(new ByteArrayInputStream(content)));
          event.setKey(key);
          events.put(key, event);
          int size = ADD_HEADER_SIZE + content.length;
          records.put(key, size);
          liveBytes += size;
          nextKey = Math.max(nextKey, key + 1);
          validLength += size;
        }
        else if (tag == REMOVE)
        {
          long key = in.readLong();
          events.remove(key);
          Integer size = records.remove(key);
          if (size != null)
          {
            liveBytes -= size;
          }
          removedRecords++;
          validLength += KEY_RECORD_SIZE;
        }
        else if (tag == NEXT_KEY)
        {
          nextKey = Math.max(nextKey, in.readLong());
          validLength += KEY_RECORD_SIZE;
        }
        else
        {
          break;
        }
      }
    }
    catch (EOFException e)
    {
      // the end of the file, or of its last whole record
    }
    catch (ClassNotFoundException e)
    {
      throw new IOException(e);
    }
    if (validLength < file.length())
    {
      try (RandomAccessFile truncated = new RandomAccessFile(file, "rw"))
      {
        truncated.setLength(validLength);
      }
    }
  }
}
