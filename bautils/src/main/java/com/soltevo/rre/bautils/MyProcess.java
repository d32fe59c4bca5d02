package com.soltevo.rre.bautils;

import java.util.List;

/**
 * A finished command: the process, its command line and the lines it printed.
 */
public class MyProcess {

	private final Process process;
	private final StringBuffer command;
	private final List<String> output;

	public MyProcess(Process process, StringBuffer command, List<String> output) {
		this.process = process;
		this.command = command;
		this.output = output;
	}

	/**
	 * Returns the list that was passed to the constructor, not a copy.
	 */
	public List<String> getOutput() {
		return output;
	}
}
