package com.soltevo.rre.zapisdk;

/**
 * Thrown when input from the server's stdout or stderr
 * cannot be decoded from its given character set.
 */
public class ZapiDecodeException extends ZapiException {
  /**
   * Carries only a cause, so its message is the cause's toString.
   */
  private static final long serialVersionUID = 6771180023190900751L;

  public ZapiDecodeException( Throwable t ) {
    super( t );
  }
}
