/*
 * Wraps the cause when an SSH session cannot be established.
 */
package com.soltevo.rre.zapisdk;

public class ZapiConnectException extends ZapiException {
  private static final long serialVersionUID = -8494052088330261996L;

  public ZapiConnectException( Throwable t ) {
    super( t );
  }
}
