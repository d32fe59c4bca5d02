package com.soltevo.rre.zapisdk;

/**
 * This class encapsulates a ZAPI error number and reason.
 */
public class ZapiFailedException extends ZapiException {
  private static final long serialVersionUID = 8767837307104642095L;

  public final int errno;
  public final String reason;

  public ZapiFailedException( int errno, String reason ) {
    // Example: errno 13 with reason "denied" gives the message "denied (errno=13)".
    super( reason + " (errno=" + errno + ")" );
    this.errno = errno;
    this.reason = reason;
  }
}
