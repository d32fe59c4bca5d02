/*
 * Maps the two supported methods to their wire tokens; fromString ignores case and throws
 * HttpException for any other name.
 */
package com.soltevo.rre.zapisdk.http;

public enum HttpMethod {

    GET("GET"), POST("POST");

    public final String str;

    private HttpMethod(String str) {
	this.str = str;
    }

    public static HttpMethod fromString(String s) throws HttpException {
	if (s.equalsIgnoreCase("GET")) {
	    return GET;
	}
	else if (s.equalsIgnoreCase("POST")) {
	    return POST;
	}
	else {
	    throw new HttpException("Unknown method: " + s);
	}
    }

    @Override
    public String toString() {
	return str;
    }

}
