/*
 * Stand-in (stubs/) for the exception type of another library of the same maker, which can't be
 * had here: the type alone, as bautils.Filer and DfmCommand.main name it.
 */
package com.soltevo.autozapi;

public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;
}
