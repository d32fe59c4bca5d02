package com.soltevo.rre.anegada;

import com.soltevo.rre.bautils.CaselessHashMap;
import com.soltevo.rre.bautils.ConfigItem;
import com.soltevo.rre.bautils.DfmCommand;
import com.soltevo.rre.bautils.DfmGroup;
import com.soltevo.rre.bautils.NamedThreadFactory;
import com.soltevo.rre.zapisdk.ZapiCommunicationException;
import com.soltevo.rre.zapisdk.ZapiException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Order(elements =
		{ "enabled", "pollingInterval", "cfodAbortTimeout", "cfodSuccessWaitTimeout", "testMode", "site0", "site1" })
public class Monitor implements Runnable, ConfigItem {
	private static final Logger logger = Logger.getLogger(Monitor.class);
	private static final DateFormat dateFormat = DateFormat.getDateTimeInstance();
	private static final String DFM_EVENT_CLASS = "MetroCluster-TieBreaker:";
	@Attribute
	private String name;
	@Element
	private boolean enabled;
	private int pollingInterval;
	private int cfodAbortTimeout; // seconds of mirror degradation req'd
									// to prevent CFOD
	private int cfodSuccessWaitTimeout; // seconds surviving filer should
										// wait for faulted filer to reboot
										// during CFOD
	@Element(required = false)
	private boolean testMode = false;
	@Element
	private Site site0;
	@Element
	private Site site1;
	private transient int runCount = 0;
	private transient boolean fastFailover;
	private transient volatile boolean terminate;
	private transient boolean validConfig;
	private transient int timeoutExceptionMax;
	private Filer filer0;
	private Filer filer1;
	private final Map<String, Filer> filerMap = new CaselessHashMap<Filer>(2);
	private String writeReason;

	public Monitor() throws IOException {
		MyProperties properties = MyProperties.getInstance();
		fastFailover = properties.getBooleanProperty(MyProperties.PropName.FAST_FAILOVER);
		timeoutExceptionMax = 5;
	}

	public void init() {
		filer0 = site0.getFiler();
		filer0.setTestMode(testMode);
		filerMap.put(filer0.getName(), filer0);
		filer1 = site1.getFiler();
		filer1.setTestMode(testMode);
		filerMap.put(filer1.getName(), filer1);
		setFilerIds();
		try {
			Map<String, DfmGroup> groups = DfmCommand.getDfmGroups();
			//	create parent Monitor group and child site0/site1 groups
			//	and assign each site<n> group its filer
			DfmCommand.createGroup(name, null, groups.keySet());
			String fullGroupName = DfmCommand.createGroup(site0.getName(), name, groups.keySet());
			DfmCommand.addGroupMembers(fullGroupName, Arrays.asList(new Filer[] { site0.getFiler() }));
			fullGroupName = DfmCommand.createGroup(site1.getName(), name, groups.keySet());
			DfmCommand.addGroupMembers(fullGroupName, Arrays.asList(new Filer[] { site1.getFiler() }));
		}
		catch (Exception e) {
			logger.error("Cannot create group: " + name, e);
		}
	}

	@Override
	public void run() {
		runCount++;
		if (testMode) {
			logger.warn("Operating in TEST MODE: CFOD disabled");
		}
		boolean site0GatewayReachable;
		boolean site1GatewayReachable;
		boolean interconnectDown = false;
		boolean isolated = false;
		terminate = false;
		Throwable thrown = null;
		int timeoutException = timeoutExceptionMax;
		try {
			while (!terminate) {
				try {
					// pollingInterval is stored in milliseconds (the setter multiplies by 1000),
					// so a configured value of 5 sleeps 5000 ms before every pass, including the
					// first.
					Thread.sleep(pollingInterval);
					//	Check site reachability
					if (logger.isDebugEnabled()) {
						logger.debug("Checking site reachability");
					}
					site0GatewayReachable = site0.isSiteReachable();
					site1GatewayReachable = site1.isSiteReachable();
					// When no gateway at either site answers, this host is treated as cut off, and
					// nothing else is checked, so no CFOD can be triggered from an isolated
					// monitor. The event is sent once per isolation, not on every pass.
					if (!site0GatewayReachable && !site1GatewayReachable) {
						if (!isolated) {
							isolated = true;
							dfmEvent(
								"Isolation-Event",
								"Isolation-Detected",
								"Gateway isolation detected - "
										+ "none of the gateways at either site are reachable, DR failover disabled.");
						}
						//	Skip the rest of the loop
						continue;
					}
					// Recover from isolation if we get this far
					if (isolated) {
						isolated = false;
						dfmEvent(
							"Isolation-Event",
							"Isolation-Resolved",
							"Gateway isolation resolved - "
									+ "one or more gateways at either site are reachable, DR failover enabled.");
					}
					//	refresh site 0/1 filer status info
					if (logger.isDebugEnabled()) {
						logger.debug("Updating filer status");
					}
					updateFilerStatus();
					// Filer's in a state where monitoring is unneeded/impossible? 
					if (!isCfStatusUsable(filer0) || !isCfStatusUsable(filer1)) {
						//	skip rest of loop
						continue;
					}
					//	Check on IC links if gateways are reachable and both filers are connected
					if (site0GatewayReachable && site1GatewayReachable && filer0.isConnected()
							&& filer1.isConnected()) {
						//	Check if either filer's interconnects went down or came back up
						logger.debug("Checking interconnects");
						// interconnectDown latches the last reported state so Link-Down and
						// Link-Up events are sent only on transitions.
						if (!interconnectDown) {
							if (!filer0.isInterconnectUp() || !filer1.isInterconnectUp()) {
								dfmEvent("Interconnect-Event", "Link-Down", "Transition to link-down");
								interconnectDown = true;
							}
						}
						else {
							if (filer0.isInterconnectUp() && filer1.isInterconnectUp()) {
								dfmEvent("Interconnect-Event", "Link-Up", "Transition to link-up");
								interconnectDown = false;
							}
						}
					}
					//	update aggr status on filers
					updateAggrStatus(filer0);
					updateAggrStatus(filer1);
					//	Check filer0 first - if CFOD condition met, force loop to re-iterate
					if (site1GatewayReachable && filer1.isConnected() && checkCFODCondition(filer0, filer1)) {
						// With fast failover the thread ends after a CFOD; run() returns with
						// terminate false, so the finally block logs it as an unexpected exit.
						if (fastFailover) {
							logger.warn("Fast Failover enabled - Post CFOD shutdown of monitor " + getName());
							return;
						}
						else {
							continue;
						}
					}
					else if (site0GatewayReachable && filer0.isConnected() && checkCFODCondition(filer1, filer0)) {
						if (fastFailover) {
							logger.warn("Fast Failover enabled - Post CFOD shutdown of monitor " + getName());
							return;
						}
						else {
							continue;
						}
					}
					//	no CFOD conditions met, so check for normal mirror degradation (mirror detection)
					if (filer0.isConnected()) {
						checkMirrorDegradation(filer0);
					}
					if (filer1.isConnected()) {
						checkMirrorDegradation(filer1);
					}
				}
				catch (InterruptedException e) {
					terminate = true;
				}
				catch (ZapiCommunicationException e) {
					//	Allow ZapiCommunicationException retries for exceptions due to 
					//	socket timeouts
					if (e.getCause() instanceof SocketTimeoutException) {
						// Only socket timeouts are retried, and at most timeoutExceptionMax-1
						// times in a row: with a max of 5, the fifth consecutive timeout is
						// rethrown and ends the thread. Other ZapiCommunicationExceptions are
						// swallowed and the loop carries on.
						if (--timeoutException > 0) {
							logger.debug("Continue on " + e.getMessage());
							continue;
						}
						else {
							throw e;
						}
					}
				}
				catch (ZapiException e) {
					// Logged by the filer; the next pass asks again.
				}
				//	reset the exception counter after a pass that was not retried
				timeoutException = timeoutExceptionMax;
			}
		}
		catch (Throwable t) {
			thrown = t;
		}
		finally {
			if (thrown != null) {
				logger.error("Thread exception: " + Thread.currentThread().getName(), thrown);
			}
			else {
				if (!terminate) {
					logger.error("Thread exited: " + Thread.currentThread().getName());
				}
			}
		}
	}

	/**
	 * Update the aggregate status on the filer
	 * @param filer
	 * @throws ZapiException
	 */
	private void updateAggrStatus(Filer filer) throws ZapiException {
		if (filer.isConnected()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Getting aggr status for " + filer.getName());
			}
			filer.updateAggrStatus();
		}
	}

	/**
	 * See if the filer reports enough info to continue processing in this run
	 * @param filer
	 */
	private boolean isCfStatusUsable(Filer filer) {
		if (filer.isConnected()) {
			if (!filer.isCfEnabled()) {
				logger.warn("CF Disabled on filer " + filer.getName() + ", monitoring skipped.");
				return false;
			}
			if (filer.inTakeover()) {
				logger.info(filer.getName() + " in a take-over state, skipping remaining checks.");
				return false;
			}
		}
		return true;
	}

	/**
	 * Concurrently update the status info of both filers.
	 * @throws InterruptedException
	 */
	private void updateFilerStatus() throws InterruptedException {
		// Both filers are queried in parallel so one slow controller does not double the pass
		// time. invokeAll blocks until both tasks finish; a new two-thread pool is made and shut
		// down on every pass.
		List<Callable<Void>> tasks = new ArrayList<Callable<Void>>(2);
		tasks.add(getUpdateTask(filer0));
		tasks.add(getUpdateTask(filer1));
		ExecutorService executor = Executors.newFixedThreadPool(2, new NamedThreadFactory("filerStatusUpdate"));
		try {
			executor.invokeAll(tasks);
		}
		finally {
			executor.shutdown();
		}
	}

	private Callable<Void> getUpdateTask(final Filer filer) {
		return new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// Errors are caught inside the task so one filer's failure never cancels or hides
				// the other's update; the filer keeps whatever status it had.
				try {
					filer.updateStatus();
				}
				catch (ZapiException ze) {
					// ignored; the status is updated again on the next poll
				}
				catch (Exception e) {
					logger.error("Can't connect to controller " + filer.getName() + ": " + e);
					if (logger.isDebugEnabled()) {
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						logger.debug(sw.toString());
					}
				}
				return null;
			}
		};
	}

	/**
	 * Determine if normal mirror degradation is present on the specified filer.
	 * 
	 * @param filer
	 */
	private void checkMirrorDegradation(Filer filer) {
		logger.debug("Checking mirror degradation on filer " + filer.getName());
		if (filer.areMirrorsDegraded()) {
			long degradedTime = filer.getMirrorDegradedTime();
			// A degraded time of 0 means "not degraded"; the first sighting records the current
			// time and sends the Mirror-Degradation event.
			if (degradedTime == 0) {
				//	first time we've seen mirror degradation
				setMirrorDegraded(filer);
			}
			else {
				// The threshold event is sent once: after the filer records the threshold as
				// exceeded, this branch no longer checks it.
				if (!filer.isCfodAbortThresholdExceeded()) {
					if (filer.checkCfodAbortThresholdExceeded(cfodAbortTimeout)) {
						DfmCommand.sendEvent(DFM_EVENT_CLASS + "Degradation-Event",
							"Threshold-Exceeded",
							filer.getName(),
							"Automatic CFOD disabled due to mirror degredation threshold (cfodAbortTimeout: "
									+ cfodAbortTimeout + ") exceeded on filer " + filer.getName());
					}
				}
			}
		}
		else {
			// Always true in this branch. Clearing the time back to 0 re-arms both the degradation
			// event and CFOD.
			if (!filer.areMirrorsDegraded()) {
				if (filer.getMirrorDegradedTime() != 0) {
					filer.setMirrorDegradedTime(0);
					DfmCommand.sendEvent(DFM_EVENT_CLASS + "Degradation-Event",
						"Mirror-Normal",
						filer.getName(),
						"Mirror detection is no longer detected on filer " + filer.getName()
								+ ". Automatic CFOD enabled.");
				}
			}
		}
	}

	// Records the start of degradation in epoch milliseconds; cfodAbortTimeout is also held in
	// milliseconds for comparison.
	private void setMirrorDegraded(Filer filer) {
		filer.setMirrorDegradedTime(System.currentTimeMillis());
		DfmCommand.sendEvent(DFM_EVENT_CLASS + "Degradation-Event", "Mirror-Degradation", filer.getName(),
			"Mirror degradation has been detected on filer " + filer.getName());
		logger.warn(filer.getName() + " Mirror degraded detected at "
				+ dateFormat.format(new Date(filer.getMirrorDegradedTime())));
	}

	/**
	 * Check if the monitoring thread should initiate a CFOD operation
	 * @param survivor
	 * @param failed
	 * @throws InterruptedException
	 */
	private boolean checkCFODCondition(Filer failed, Filer survivor) throws InterruptedException {
		boolean rootAggrMirrorDegraded = survivor.isRootAggrMirrorDegraded();
		// Starts the degradation clock on the survivor when its root aggregate mirror is degraded
		// and no clock is running yet, so the abort threshold can later be measured.
		if (rootAggrMirrorDegraded && survivor.getMirrorDegradedTime() == 0) {
			setMirrorDegraded(survivor);
		}
		//	debug stuff
		if (logger.isDebugEnabled()) {
			logger.debug("Checking CFOD for filer " + failed.getName());
			logger.debug("   Survivor CF state: " + survivor.getCfState());
			logger.debug("   Survivor IC: " + survivor.isInterconnectUp());
			logger.debug("   Root Aggr Mirror Degraded: " + rootAggrMirrorDegraded);
			if (fastFailover) {
				logger.debug("   Fast Failover Enabled - Root Aggr Mirror status ignored");
			}
		}
		// CFOD is considered only when the survivor's CF state is WAITING or ERROR, its
		// interconnect is down, and either fast failover is on or its root aggregate mirror is
		// degraded. Fast failover does not need the mirror evidence.
		if ((survivor.getCfState() == CfStatus.CfState.WAITING || survivor.getCfState() == CfStatus.CfState.ERROR)
				&& !survivor.isInterconnectUp() && (fastFailover || rootAggrMirrorDegraded)) {
			//	try to connect to the failed filer
			boolean reachable = failed.isReachable();
			logger.debug("   TCP Connect: " + reachable);
			// The failed filer must also refuse a TCP connection; a filer that still answers is
			// never taken over.
			if (!reachable) {
				//	if the rootAggr is in a mirror degraded state, see if the
				//	cfodAbortTimeout threshold has been exceeded
				logger.warn("Initiating CFOD on " + survivor.getName() + " for " + survivor.getPartnerName());
				// The abort check reads the failed filer's threshold flag, while degradation was
				// recorded on the survivor above.
				if (rootAggrMirrorDegraded && failed.isCfodAbortThresholdExceeded()) {
					dfmEvent("CFOD-Result", "CFOD-Aborted",
						"CFOD request aborted due to cfodAbortTimeout threshold (" + cfodAbortTimeout + ") exceeded.");
					return false;
				}
				//	issue CFOD request
				if (survivor.initiateCFOD()) {
					//	verify that the failed filer is rebooted
					logger.warn("CFOD Initiated, checking result...");
					// Returns true once the CFOD request succeeded, whatever cfodSuccessful
					// reports, so the caller skips the mirror checks this pass.
					survivor.cfodSuccessful(cfodSuccessWaitTimeout, name);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Send a DFM event for this monitor with the event category, event name, and message
	 * @param type
	 * @param event
	 * @param msg
	 */
	private void dfmEvent(String type, String event, String msg) {
		DfmCommand.sendEvent(DFM_EVENT_CLASS + type, event, name, msg);
	}

	/**
	 * Look up and assign the DFM IDs of the monitored filers
	 */
	private void setFilerIds() {
		try {
			Map<String, String> idMap = DfmCommand.getDfmFilerIdMap(filerMap);
			// Filers missing from the DFM ID map get a null ID.
			for (Filer filer : filerMap.values()) {
				String id = idMap.get(filer.getName());
				logger.debug(filer.getName() + " DFM ID: " + id);
				filer.setDfmId(id);
			}
		}
		catch (IOException ioe) {
			logger.warn("Can't get Filer DFM IDs, relying on name uniqueness.");
		}
	}

	public String getName() {
		return name;
	}

	public int runCount() {
		return runCount;
	}

	public void setTerminate(boolean b) {
		terminate = b;
	}

	@Element
	public int getPollingInterval() {
		// Config values are in seconds and held internally in milliseconds: a configured 30
		// becomes 30000. Values over about 2147483 seconds overflow the int.
		return pollingInterval / 1000;
	}

	@Element
	public void setPollingInterval(int pollingInterval) {
		this.pollingInterval = pollingInterval * 1000;
	}

	@Element
	public int getCfodAbortTimeout() {
		return cfodAbortTimeout / 1000;
	}

	@Element
	public void setCfodAbortTimeout(int cfodAbortTimeout) {
		this.cfodAbortTimeout = cfodAbortTimeout * 1000;
	}

	@Element
	public int getCfodSuccessWaitTimeout() {
		return cfodSuccessWaitTimeout / 1000;
	}

	@Element
	public void setCfodSuccessWaitTimeout(int cfodSuccessWaitTimeout) {
		this.cfodSuccessWaitTimeout = cfodSuccessWaitTimeout * 1000;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isValid() {
		return validConfig;
	}

	@Override
	public boolean validateConfig() {
		logger.info(getName() + ": Validating configuration");
		validConfig = true;
		// Only the polling interval is range-checked here; the two CFOD timeouts are accepted as
		// given.
		if (pollingInterval <= 0) {
			logger.error(getName() + " configuration error: invalid pollingInterval: " + pollingInterval
					+ ", must be > 0");
			validConfig = false;
		}
		// Validate child component site0 and site1 config within this monitor
		if (!site0.validateConfig(getName())) {
			validConfig = false;
		}
		if (!site1.validateConfig(getName())) {
			validConfig = false;
		}
		if (validConfig) {
			logger.info(getName() + ": Validation complete");
		}
		else {
			logger.error(getName() + ": Validation errors, see previous log messages");
		}
		return validConfig;
	}

	@Override
	public boolean needsWrite() {
		// site0 takes precedence, so only one write reason is reported even if both sites need
		// writing.
		if (site0.needsWrite()) {
			writeReason = site0.getWriteReason();
			return true;
		}
		if (site1.needsWrite()) {
			writeReason = site1.getWriteReason();
			return true;
		}
		return false;
	}

	@Override
	public String getWriteReason() {
		return writeReason;
	}
}
