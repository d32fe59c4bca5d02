/*
 * Maps the two supported HTTP version strings to enum constants, ignoring case, and turns each
 * constant back into its exact uppercase text, such as "HTTP/1.1".
 */
package com.soltevo.rre.zapisdk.http;

public enum HttpVersion {

	HTTP_1_0("HTTP/1.0"), HTTP_1_1("HTTP/1.1");

	/**
	 * Any other text, even with surrounding spaces, throws HttpException.
	 */
	public static HttpVersion fromString(final String versionString)
			throws HttpException {
		if (versionString.equalsIgnoreCase("HTTP/1.0")) {
			return HTTP_1_0;
		}
		else if (versionString.equalsIgnoreCase("HTTP/1.1")) {
			return HTTP_1_1;
		}
		else {
			throw new HttpException("Invalid version: " + versionString);
		}
	}

	public final String str;

	private HttpVersion(final String str) {
		this.str = str;
	}

	@Override
	public String toString() {
		return this.str;
	}

}
