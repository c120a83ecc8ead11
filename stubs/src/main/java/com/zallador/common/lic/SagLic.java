/*
 * Stand-in for the licence library (SagLic), written for this project. No licence key exists for this
 * project and none may be made, so no licence can be verified: every check refuses.
 */
package com.zallador.common.lic;

import java.util.Calendar;

public class SagLic
{
  public void LICcheckSignature(String licence) throws SagLicException
  {
    throw refused();
  }

  public String LICreadParameter(String licence, String component, String parameter) throws SagLicException
  {
    throw refused();
  }

  public void LICcheckOS(String licence, String component) throws SagLicException
  {
    throw refused();
  }

  public void LICcheckExpiration(String licenceFilePath, String component) throws SagLicException
  {
    throw refused();
  }

  public boolean isExpirationDateUnlimited(String licence, String component) throws SagLicException
  {
    throw refused();
  }

  public long getDaysUntilExpirationDate(String licence, String component) throws SagLicException
  {
    throw refused();
  }

  public Calendar getExpirationDate(String licence, String component) throws SagLicException
  {
    throw refused();
  }

  private static SagLicException refused()
  {
    return new SagLicException("No licence can be verified: the licence library is not available");
  }
}
