/*
 * Stand-in for the Universal Messaging client class nSessionAttributes, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

import java.util.regex.Pattern;

/** The realm URL of a session: nsp://, nhp://, nsps://, nhps:// or shm:// with host and port. */
public class nSessionAttributes
{
  private static final Pattern REALM_URL = Pattern.compile("(nsp|nhp|nsps|nhps|shm)://[^\\s:/,]+:\\d{1,5}/?");

  private final String url;

  public nSessionAttributes(String url) throws nIllegalArgumentException
  {
    // Only one URL is accepted here, while the real class also takes a comma-separated list.
    if (url == null || !REALM_URL.matcher(url).matches())
    {
      throw new nIllegalArgumentException("Not a realm URL (protocol://host:port): " + url);
    }
    this.url = url;
  }

  String getUrl()
  {
    return url;
  }

  /** The in-JVM realm has no TLS: the keystore is not used. */
  public void setKeystore(String path, String password, String alias)
  {
  }

  /** The in-JVM realm has no TLS: the truststore is not used. */
  public void setTruststore(String path, String password)
  {
  }
}
