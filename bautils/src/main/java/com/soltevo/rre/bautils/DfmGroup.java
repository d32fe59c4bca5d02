package com.soltevo.rre.bautils;

/**
 * A DFM group: its ID, its full name ("parent/child") and its own name.
 */
public class DfmGroup {

	private final String id;
	private String fullName;
	private String name;

	public DfmGroup(String id) {
		this.id = id;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gives the full name with the ID, e.g. "mc 1/site A (102)". Before setFullName is called it
	 * gives "null (102)".
	 */
	@Override
	public String toString() {
		return fullName + " (" + id + ")";
	}
}
