/*
 * Stand-in for the licence library's exception (SagLic), written for this project.
 */
package com.zallador.common.lic;

public class SagLicException extends Exception
{
  private static final long serialVersionUID = 1L;

  public SagLicException(String message)
  {
    super(message);
  }
}
