/*
 * Base checked exception for the SDK; subclasses separate connection, authentication,
 * communication, decoding, protocol and reported failures.
 */
package com.soltevo.rre.zapisdk;

public class ZapiException extends Exception {
  private static final long serialVersionUID = 7932252918308404392L;

  public ZapiException( String message ) {
    super( message );
  }

  public ZapiException( Throwable cause ) {
    super( cause );
  }

  public ZapiException( String message, Throwable cause ) {
    super( message, cause );
  }
}
