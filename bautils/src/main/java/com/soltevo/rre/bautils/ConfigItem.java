package com.soltevo.rre.bautils;

/**
 * An item of a Configuration: it validates itself and says when the file must be written again.
 */
public interface ConfigItem {

	public boolean validateConfig();

	/**
	 * When this is true, getWriteReason gives the text explaining the rewrite.
	 */
	public boolean needsWrite();

	public String getWriteReason();

}
