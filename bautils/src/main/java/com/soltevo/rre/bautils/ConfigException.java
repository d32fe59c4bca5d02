package com.soltevo.rre.bautils;

/**
 * A configuration that can't be read or used.
 */
public class ConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}

	/**
	 * Keeps the error that made the configuration unusable as its cause.
	 */
	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
