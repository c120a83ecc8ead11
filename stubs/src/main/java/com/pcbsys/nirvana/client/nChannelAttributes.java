/*
 * Stand-in for the Universal Messaging client class nChannelAttributes, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

/**
 * Type and JMS engine are stored but never read here; the real client applies them to created
 * channels.
 */
public class nChannelAttributes
{
  private final String name;
  private final nStoreProperties properties = new nStoreProperties();
  private int type;
  private boolean jmsEngine;
  private boolean clusterWide;

  public nChannelAttributes(String name)
  {
    this.name = name;
  }

  String getName()
  {
    return name;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public void useJMSEngine(boolean jmsEngine)
  {
    this.jmsEngine = jmsEngine;
  }

  public void setClusterWide(boolean clusterWide)
  {
    this.clusterWide = clusterWide;
  }

  public boolean isClusterWide()
  {
    return clusterWide;
  }

  public nStoreProperties getProperties()
  {
    return properties;
  }
}
