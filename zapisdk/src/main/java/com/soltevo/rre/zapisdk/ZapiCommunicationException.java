package com.soltevo.rre.zapisdk;

/**
 * Thrown when a communication failure occurs during invocation
 */
public class ZapiCommunicationException extends ZapiException {
  /**
   * Carries only a cause, so its message is the cause's toString.
   */
  private static final long serialVersionUID = -4350837395969655341L;

  public ZapiCommunicationException( Throwable t ) {
    super( t );
  }
}
