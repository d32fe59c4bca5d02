/*
 * Checked exception for malformed or unknown HTTP syntax, carrying only a message.
 */
package com.soltevo.rre.zapisdk.http;

public class HttpException extends Exception {

    private static final long serialVersionUID = 8587382542928402480L;

    public HttpException(String message) {
	super(message);
    }

}
