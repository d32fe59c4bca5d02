package com.soltevo.rre.zapisdk;

/**
 * Thrown when the ZAPI invocation protocol encounters a problem (e.g. bad responses, server
 * failures)
 */
public class ZapiProtocolException extends ZapiException {
  private static final long serialVersionUID = 3172808529905649371L;

  /**
   * ZapiParser throws this for malformed XML, with the SAXException as cause.
   */
  public ZapiProtocolException( String message ) {
    super( message );
  }

  public ZapiProtocolException( Throwable cause ) {
    super( cause );
  }

  public ZapiProtocolException( String message, Throwable cause ) {
    super( message, cause );
  }
}
