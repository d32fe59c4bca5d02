package com.soltevo.rre.zapisdk;

/**
 * Thrown when the ZAPI libraries
 * encounter an unexpected problem.
 */
public class ZapiError extends Error {
  /**
   * Unchecked, so throws clauses need not declare it. ZapiParser uses it for parser setup and I/O
   * failures.
   */
  private static final long serialVersionUID = 5458896232237259287L;

  public ZapiError( String message ) {
    super( message );
  }

  public ZapiError( Throwable cause ) {
    super( cause );
  }

  public ZapiError( String message, Throwable cause ) {
    super( message, cause );
  }
}
