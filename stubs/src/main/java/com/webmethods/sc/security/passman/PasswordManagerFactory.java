/*
 * Stand-in for the webMethods password manager factory (passman), written for this project.
 */
package com.webmethods.sc.security.passman;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class PasswordManagerFactory
{
  private static final Map<String, PasswordManager> MANAGERS = new ConcurrentHashMap<>();

  private PasswordManagerFactory()
  {
  }

  public static PasswordManager createPasswordManager(String name, Properties properties)
  {
    PasswordManager manager = new PasswordManager(properties);
    MANAGERS.put(name, manager);
    return manager;
  }

  public static void removePasswordManager(String name)
  {
    MANAGERS.remove(name);
  }
}
