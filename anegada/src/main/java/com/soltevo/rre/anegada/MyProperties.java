/*
 * Supplies runtime settings keyed by the PropName constants, reading overrides from an
 * mctb.properties file in the working directory on top of a table of built-in defaults.
 * getInstance lazily creates one instance and hands it back on later calls. The typed getters
 * parse the looked-up string. main prints every default as name=value.
 */
package com.soltevo.rre.anegada;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.TreeSet;

public class MyProperties {
	private static MyProperties myProperties;
	public enum PropName {
		ZAPI_CONN_TIMEOUT("60000"), ZAPI_READ_TIMEOUT("60000"), FILER_CONN_TIMEOUT("10000"), FILER_CONN_RETRIES("1"), PING_TIMEOUT(
				"3000"), PING_RETRIES("3"), WEB_PORT("80"), NFS_PORT("2049"), CIFS_PORT("445"), LOGGING_FILE(
				"conf/log4j.properties"), CONFIG_FILE("conf/config.xml"), HELP_FILE("conf/config.txt"), RESTART_MAX("3"), FAST_FAILOVER(
				"FALSE"), KILL_FILE("mctb_stop");
		private String value;

		PropName(String value) {
			this.value = value;
		}

		String getDefault() {
			return value;
		}
	}

	private static final Properties DEFAULT_PROPERTIES;
	private final Properties properties;

	static {
		DEFAULT_PROPERTIES = new Properties();
		// Each constant's name is its key, so every PropName has an entry in the default table.
		for (PropName propName : PropName.values()) {
			DEFAULT_PROPERTIES.setProperty(propName.name(), propName.getDefault());
		}
	}

	public static MyProperties getInstance() throws IOException {
		if (myProperties == null) {
			myProperties = new MyProperties();
		}
		return myProperties;
	}

	public MyProperties() throws IOException {
		// Keys missing from the file fall through to DEFAULT_PROPERTIES on lookup.
		properties = new Properties(DEFAULT_PROPERTIES);
		File propFile = new File("mctb.properties");
		if (propFile.exists()) {
			FileReader reader = new FileReader(propFile);
			try {
				// A load failure is printed to stderr and construction continues, while the reader
				// is closed in finally either way.
				properties.load(reader);
			}
			catch (Exception e) {
				//	report the load error on stderr
				System.err.println(e);
			}
			finally {
				reader.close();
			}
		}
	}

	public String getProperty(PropName propName) {
		return properties.getProperty(propName.name());
	}

	public long getLongProperty(PropName propName) {
		String propValue = getProperty(propName);
		if (propValue != null) {
			// A non-numeric value such as "3s" makes Long.parseLong throw NumberFormatException.
			return Long.parseLong(propValue);
		}
		return Long.parseLong(DEFAULT_PROPERTIES.getProperty(propName.name()));
	}

	public int getIntProperty(PropName propName) {
		String propValue = getProperty(propName);
		if (propValue != null) {
			return Integer.parseInt(propValue);
		}
		return Integer.parseInt(DEFAULT_PROPERTIES.getProperty(propName.name()));
	}

	public boolean getBooleanProperty(PropName propName) {
		String propValue = getProperty(propName);
		if (propValue != null) {
			// Only a case-insensitive "true" parses as true, so "yes" gives false.
			return Boolean.parseBoolean(propValue);
		}
		return Boolean.parseBoolean(DEFAULT_PROPERTIES.getProperty(propName.name()));
	}

	public static final void main(String[] args) {
		TreeSet<Object> names = new TreeSet<Object>();
		// TreeSet sorts the keys, so the output is alphabetical.
		names.addAll(DEFAULT_PROPERTIES.keySet());
		for (Object name : names) {
			System.out.println(name + "=" + DEFAULT_PROPERTIES.getProperty((String) name));
		}
	}
}
