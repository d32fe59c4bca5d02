package com.soltevo.rre.zapisdk;

/**
 * Thrown when the server answers with an HTTP status other than 200 or 401.
 */
public class ZapiHttpException extends ZapiProtocolException {
  private static final long serialVersionUID = 1L;

  public final int statusCode;
  public final String reasonPhrase;

  public ZapiHttpException( int statusCode, String reasonPhrase ) {
    // The message reads like "HTTP 500 Internal Server Error".
    super( "HTTP " + statusCode + " " + reasonPhrase );
    this.statusCode = statusCode;
    this.reasonPhrase = reasonPhrase;
  }
}
