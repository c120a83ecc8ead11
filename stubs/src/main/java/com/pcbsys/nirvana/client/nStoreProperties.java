/*
 * Stand-in for the Universal Messaging client class nStoreProperties, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

/** Storage settings of a channel; the in-JVM realm keeps its channels in memory only. */
public class nStoreProperties
{
  private boolean performAutomaticMaintenance;
  private boolean syncOnEachWrite;

  public void setPerformAutomaticMaintenance(boolean performAutomaticMaintenance)
  {
    this.performAutomaticMaintenance = performAutomaticMaintenance;
  }

  public void setSyncOnEachWrite(boolean syncOnEachWrite)
  {
    this.syncOnEachWrite = syncOnEachWrite;
  }
}
