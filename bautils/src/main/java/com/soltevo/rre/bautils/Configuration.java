package com.soltevo.rre.bautils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.AttributeException;
import org.simpleframework.xml.core.ElementException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.core.ValueRequiredException;
import org.simpleframework.xml.transform.InvalidFormatException;

/**
 * Base for XML-backed configurations read and written with the Simple XML Persister; subclasses
 * supply the item map and their own readConfig entry point.
 */
public abstract class Configuration<T extends ConfigItem> {

	private static final Logger logger = Logger.getLogger(Configuration.class);
	
	private boolean configError = false;
	private List<String> errMsgs;
	private String reason;
	
	abstract protected Map<String, T> getItemMap();
	
	abstract public Map<String, T> readConfig(File configFile) throws ConfigException;
	
	
	/**
	 * Writes to a temp file in the same directory first so a failed write never leaves a partial
	 * config; a missing help file just omits the leading XML comment.
	 */
	public void writeConfig(File configFile, File helpFile) throws Exception {
		
		PrintWriter writer = null;
	
		// For "app.xml" the temp prefix is "app"; createTempFile needs a prefix of at least three
		// characters, so very short names throw here.
		String basename = configFile.getName().replaceFirst("\\.xml", "");
		File tmpFile = File.createTempFile(basename, ".tmp", configFile.getParentFile());
		
		try {
			writer = new PrintWriter(new FileWriter(tmpFile));
			
			BufferedReader reader = null;
			
			// Write the helpFile as an XML comment
			try {
				reader = new BufferedReader(new FileReader(helpFile));
				String line;
				
				writer.print("<!--\n");
				while((line = reader.readLine()) != null) {
					writer.print(line + "\n");
				}
				writer.print("-->\n\n");
			}
			catch (FileNotFoundException fnfe) {}
			finally {
				if (reader != null) reader.close();
			}
			
			Serializer serializer = new Persister();
			// The serialized object is this configuration, so every field it maps is written out
			// after the help comment.
			serializer.write(this, writer);
		}
		finally {
			if (writer != null) writer.close();
		}
		
		// Replacing only happens after the writer is closed, so the temp file is fully flushed
		// before it is renamed.
		safeReplaceFile(tmpFile, configFile);
		
		reason = "";
	}// end: writeConfig()
	
	
	/**
	 * Replaces toFile with fromFile, falling back to a backup-and-copy sequence when rename fails,
	 * as it can across file systems or on platforms that refuse to rename over an existing file.
	 */
	private void safeReplaceFile(File fromFile, File toFile) throws IOException {
		
		try {
			// Try renaming tempFile to configFile
			if (! fromFile.renameTo(toFile)) {
				
				// Strips everything from the first dot, so "app.conf.xml" gives backup "app.bak".
				String basename = toFile.getName().replaceFirst("\\..*", "");
				File bakFile = new File(toFile.getParent(), basename + ".bak");

				// An existing backup stops the replace so an earlier backup is not overwritten.
				if (bakFile.exists()) {
					throw new IOException(bakFile.getAbsolutePath() + " exists, can't rewrite encrypted passwords.");
				}
				
				// Couldn't rename: Rename configFile to backupFile
				if (! toFile.renameTo(bakFile)) {
					// Couldn't rename: Use copy and delete
					FileUtils.copyFile(toFile, bakFile);
					toFile.delete();
				}// end: not able to rename configFile
					
				// Rename tempFile to configFile
				if (! fromFile.renameTo(toFile)) {
					// Couldn't rename so copy and delete
					FileUtils.copyFile(fromFile, toFile);
				}
				
				bakFile.delete();
				fromFile.delete();
				
			}// end: not able to rename tempFile
		}
		catch (IOException ioe) {
			logger.error("Can't replace config with encrypted copy: " + ioe.getMessage());
			throw ioe;
		}
		
	}// end: safeReplaceFile()
	
	
	/**
	 * Parses the file into configClass and maps Simple XML failures to ConfigException messages
	 * that carry the element name and line number.
	 */
	protected <C extends Configuration<T>> C readConfig(File configFile, Class<C> configClass) throws ConfigException {
		
		Serializer serializer = new Persister();
		C config = null;
		
		try {
			config = serializer.read(configClass, configFile);
		}
		catch (ValueRequiredException vme) {
			throw new ConfigException(
					(vme.isAttribute() ? "Attribute '" + vme.getName() + "'" : "Element <" + vme.getName() + ">")
					+ " empty or missing from element <" + vme.getParent() + ">"
					+ " at line " + vme.getLineNo(),
					vme);
		}
		catch (InvalidFormatException ife) {
			throw new ConfigException(
					"Invalid " + ife.getType() + " value '" + (ife.getValue()) + "' for element <" + ife.getElement() + ">"
					+ " at line " + ife.getLineNo(),
					ife);
		}
		catch (ElementException ee) {
			throw new ConfigException(
					"Unknown Element <" + ee.getName() + "> found in <" + ee.getParent() + ">"
					+ " at line " + ee.getLineNo(),
					ee);
		}
		catch (AttributeException ae) {
			throw new ConfigException(
					"Unknown Attribute '" + ae.getName() + "' found in <" + ae.getParent() + ">"
					+ " at line " + ae.getLineNo(),
					ae);
		}
		catch (Exception e) {
			throw new ConfigException("Configuration Exception:" + e.getMessage(), e);
		}
		
		// Errors queued through addConfigError abort the read after the whole file is parsed; all
		// are logged but only the first list entry is the exception message.
		if (configError) {
			for (String msg : errMsgs) {
				logger.error("Configuration Error: " + msg);
			}

			throw new ConfigException(errMsgs.get(0));
		}
		
		return config;
	}// end: readConfig()
	
	
	/**
	 * <p>Adds a configuration error which will be reported after all items in the configuration file are parsed.
	 * Even if all items with a configuration file are parsed, if a config error has been reported then an 
	 * exception is thrown.
	 * 
	 * @param msg
	 */
	public void addConfigError(String msg) {
		
		configError = true;
		
		if (errMsgs == null) {
			errMsgs = new ArrayList<String>();
		}
		
		// Inserting at index 0 keeps the newest error first, so it becomes the thrown message.
		errMsgs.add(0, msg);
	}// end: addConfigError()
	
	
	/**
	 * Stops at the first item needing a write and records its reason; reason is cleared only after
	 * a successful writeConfig.
	 */
	public boolean needsWrite() {
		
		Map<String, T> map = getItemMap();
		
		for (T item : map.values()) {
			if (item.needsWrite()) {
				reason = item.getWriteReason();
				return true;
			}
		}
		
		return false;
	}// end: needsWrite()
	
	
	public String reason() {
		return reason;
	}

}// end: Configuration<T>
