/*
 * Stand-in for the UM storage library, written for this project: told when a Storage starts
 * writing its file through to the disk, and when that ends or fails.
 */
package com.zallador.um.storage;

public interface StorageSyncListener
{
  void started(Storage storage);

  void completed(Storage storage);

  void failed(Exception exception);
}
