/*
 * Raised when an SSH connection attempt is rejected for bad credentials.
 */
package com.soltevo.rre.zapisdk;

public class ZapiAuthenticationException extends ZapiException {
  private static final long serialVersionUID = 336109157624107281L;

  public ZapiAuthenticationException( String message ) {
    super( message );
  }
}
