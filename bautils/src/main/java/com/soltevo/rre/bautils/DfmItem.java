/*
 * Named item; addGroupMembers falls back to the name when getDfmId is null.
 */
package com.soltevo.rre.bautils;

public interface DfmItem {
	
	public String getName();
	
	public String getDfmId();
	
}
