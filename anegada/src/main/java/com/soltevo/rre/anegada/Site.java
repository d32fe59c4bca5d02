/*
 * Holds one site read from XML config: a name, its filer, optional gateway addresses and ping
 * settings. The constructor seeds the ping timeout and retries from MyProperties, and the XML can
 * override them. pingTimeout is held in milliseconds but read and written in seconds.
 * validateConfig must run before isSiteReachable, since it resolves gateway names into the address
 * set that reachability uses. Write-back need and reason come from the filer.
 */
package com.soltevo.rre.anegada;

import com.soltevo.rre.bautils.NetUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Order(elements =
		{ "pingTimeout", "pingRetries", "filer", "gateways" })
public class Site {
	private static final Logger logger = Logger.getLogger(Site.class);
	@Attribute
	private String name;
	@Element(required = false)
	private int pingRetries;
	private int pingTimeout;
	@Element
	private Filer filer;

	@Element(required = false)
	public int getPingTimeout() {
		return pingTimeout / 1000;
	}

	@Element(required = false)
	public void setPingTimeout(int pingTimeout) {
		// A config value of 3 is stored as 3000 ms, and the getter divides it back to 3.
		this.pingTimeout = pingTimeout * 1000;
	}

	@ElementList(name = "gateways", entry = "gateway", required = false)
	private ArrayList<String> gateways = new ArrayList<String>(0);

	private final transient HashSet<InetAddress> gatewayAddrs = new HashSet<InetAddress>();

	private boolean validConfig = false;

	public Site() throws IOException {
		MyProperties properties = MyProperties.getInstance();
		// The PING_TIMEOUT default is already in milliseconds, so it is assigned directly rather
		// than through the seconds-based setter.
		pingTimeout = properties.getIntProperty(MyProperties.PropName.PING_TIMEOUT);
		pingRetries = properties.getIntProperty(MyProperties.PropName.PING_RETRIES);
	}

	public String getName() {
		return name;
	}

	public Filer getFiler() {
		return filer;
	}

	/**
	 * Can the site be reached at the IP level from this host?
	 * @throws Exception
	 */
	public boolean isSiteReachable() throws Exception {
		// With no resolved gateways the site counts as reachable.
		if (gatewayAddrs.size() <= 0) {
			return true;
		}
		return NetUtils.firstReachable(gatewayAddrs, pingTimeout, pingRetries, getName());
	}

	/**
	 * Validate the site and its filer's config data
	 * @param monitorName
	 */
	public boolean validateConfig(String monitorName) {
		validConfig = true;
		if (name.length() <= 0) {
			logger.error(monitorName + ": zero length Site name attribute");
			validConfig = false;
		}
		if (pingRetries <= 0) {
			configError(monitorName, ": configuration error: invalid pingRetries: " + pingRetries + ", must be > 0");
			validConfig = false;
		}
		// Milliseconds are compared here, so a configured 0 seconds is stored as 0 and fails.
		if (pingTimeout < 1000) {
			configError(monitorName, ": configuration error: invalid pingTimeout: " + pingTimeout / 1000
					+ ", must be >= 1 second");
			validConfig = false;
		}
		// Cleared first so that validating again does not keep addresses from an earlier pass.
		gatewayAddrs.clear();
		for (String addr : gateways) {
			try {
				gatewayAddrs.add(InetAddress.getByName(addr));
			}
			catch (UnknownHostException uhe) {
				// One unresolvable gateway marks the config invalid, but the remaining gateways
				// are still resolved.
				configError(monitorName, ": configuration error: Can't resolve gateway address: " + addr);
				validConfig = false;
			}
		}
		// The filer's messages are prefixed with "monitor-site".
		if (!filer.validateConfig(monitorName + "-" + getName())) {
			validConfig = false;
		}
		return validConfig;
	}

	private void configError(String monitorName, String msg) {
		logger.error(monitorName + "-" + getName() + " configuration error: " + msg);
	}

	public boolean needsWrite() {
		return filer.needsWrite();
	}

	public String getWriteReason() {
		return filer.getWriteReason();
	}
}
