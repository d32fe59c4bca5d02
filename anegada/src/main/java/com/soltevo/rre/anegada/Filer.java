/*
 * Represents one storage controller that is configured from XML and polled through the ZAPI
 * server. updateStatus builds the connection lazily, caches system info and the root aggregate
 * name, and refreshes the cluster status on every call. invoke is the request path for this filer:
 * it sends each request over the cached server, turns failures into one event per outage and sends
 * a restored event on the next success. initiateCFOD forces a takeover and cfodSuccessful polls
 * for its result. updateAggrStatus, areMirrorsDegraded and the degraded-time methods track
 * aggregate mirror health against an abort threshold.
 */
package com.soltevo.rre.anegada;

import com.soltevo.rre.anegada.CfStatus.CfState;
import com.soltevo.rre.anegada.ZapiUtil.AggrInfo;
import com.soltevo.rre.anegada.ZapiUtil.SystemInfo;
import com.soltevo.rre.anegada.ZapiUtil.VolumeInfo;
import com.soltevo.rre.bautils.Crypt;
import com.soltevo.rre.bautils.DfmCommand;
import com.soltevo.rre.bautils.DfmItem;
import com.soltevo.rre.bautils.NetUtils;
import com.soltevo.rre.zapisdk.NaElem;
import com.soltevo.rre.zapisdk.ZapiAuthenticationException;
import com.soltevo.rre.zapisdk.ZapiException;
import com.soltevo.rre.zapisdk.ZapiFailedException;
import com.soltevo.rre.zapisdk.ZapiServer;
import com.soltevo.rre.zapisdk.ZapiServer.Transport;
import com.soltevo.rre.zapisdk.http.StringUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Order(elements={"hostname", "username", "password", "encryptedPassword",
                 "ssl", "connectTimeout", "connectRetries", "ignoredAggrs"})
public class Filer implements DfmItem {
   //~ Instance/static variables .........................................................................................................
   // mirror is resyncing/degraded, or no plex longer associated with an active filesystem, e.g. 'unmirrored'
   private static final Pattern MIRROR_DEGRADED_PATTERN = Pattern.compile("(:?unmirrored|mirror\\s+(:?degraded|resynchronizing))");

   // Event class used by every communication event that invoke and clearApiException send.
   private static final String COMM_EVENT_CLASS = "MetroCluster-TieBreaker:Communications-Event";

   //~ Inner Classes .....................................................................................................................
   private static class Aggr {

      /**
       * Copy of one aggregate's name and mirror status, rebuilt from AggrInfo each time the
       * aggregate list loads.
       */
      private String name;
      private String mirrorStatus;

      Aggr() {
      }

      Aggr(AggrInfo info) {
         name = info.getName();
         mirrorStatus = info.getMirrorStatus();
      }
      String getName() {
         return name;
      }

      boolean isMirrorDegraded() {
         Matcher matcher = MIRROR_DEGRADED_PATTERN.matcher(mirrorStatus);
         return matcher.matches();
      }

      public String toString() {
         return name + ": " + mirrorStatus;
      }
   }

   //~ Instance/static variables .........................................................................................................
   private final Logger logger = Logger.getLogger(Filer.class);

   @Attribute
   private String name;
   @Element(required=false)
   private String hostname;
   @Element(required=false)
   private String username;
   @Element(required=false) 
   private String encryptedPassword;
   @Element
   private boolean ssl;
   @Element(required=false)
   private int connectRetries;
   // Held in milliseconds; the XML sees it in seconds through the annotated getter and setter
   // rather than through this field.
   private int connectTimeout;

   // Final, so setIgnoredAggrs refills this one instance instead of replacing it.
   private final transient HashSet<String> ignoredAggrs = new HashSet<String>();
   // Resolved by validateConfig or buildZapiServer; isReachable connects to this address.
   private transient InetAddress inetAddr;
   // Fetched once and then reused; once it is set, getName switches from the configured name to
   // the reported system name.
   private transient SystemInfo systemInfo;
   private transient CfStatus cfStatus;
   private transient String rootAggrName;
   private transient boolean testMode = false;
   private transient boolean connected;
   // Time in milliseconds at which the mirrors became degraded, set by the caller; 0 means not
   // degraded.
   private transient long mirrorDegradedTime;
   // Latched takeover flag that inTakeover updates from each cf state.
   private transient boolean inTakeover = false;
   private final transient Map<String, Aggr> aggrMap = new HashMap<String, Aggr>();
   // ZAPI connect and read timeouts are fixed from properties at construction and applied when the
   // server is built.
   private final int connTimeout;
   private final int readTimeout;
   private transient ZapiServer zapiServer;
   private transient boolean cfodAbortThresholdExceeded = false;
   private String dfmId;
   private boolean needsWrite;
   private String writeReason;
   // These flags make each kind of failure event fire once until clearApiException sees a
   // successful call.
   private boolean apiError = false;
   private boolean authenticationFailure = false;

   private int webPort;
   private int nfsPort;
   private int cifsPort;

   // Property defaults are set here first; XML deserialization can then overwrite connectRetries
   // and, through setConnectTimeout, connectTimeout.
   public Filer() throws IOException {
      MyProperties properties = MyProperties.getInstance();

      connTimeout = properties.getIntProperty(MyProperties.PropName.ZAPI_CONN_TIMEOUT);
      readTimeout = properties.getIntProperty(MyProperties.PropName.ZAPI_READ_TIMEOUT);
      connectTimeout = properties.getIntProperty(MyProperties.PropName.FILER_CONN_TIMEOUT);
      connectRetries = properties.getIntProperty(MyProperties.PropName.FILER_CONN_RETRIES);

      webPort = properties.getIntProperty(MyProperties.PropName.WEB_PORT);
      nfsPort = properties.getIntProperty(MyProperties.PropName.NFS_PORT);
      cifsPort = properties.getIntProperty(MyProperties.PropName.CIFS_PORT);
   }

   //~ Methods ...........................................................................................................................

   public void updateStatus() throws Exception {
      // connected and cfStatus are cleared before any remote call, so a failure partway through
      // leaves the filer reported as not connected.
      buildZapiServer();
      connected = false;
      cfStatus = null;

      // System info and the root aggregate are fetched only once; only the cf status is refreshed
      // on every poll.
      if (systemInfo == null) {
         systemInfo = ZapiUtil.getSystemInfo(this);
      }
      if (rootAggrName == null) {
         rootAggrName = findRootAggrName();
      }
      cfStatus = ZapiUtil.getCfStatus(this);
      connected = true;
      if (logger.isDebugEnabled()) {
         debug("cf-status " + cfStatus);
      }
   }

   private void buildZapiServer() throws Exception {
      // Both the address and the server are built once, so changes to hostname, ssl or credentials
      // after the first build have no effect.
      if (inetAddr == null) {
         inetAddr = InetAddress.getByName(hostname);

      }
      if (zapiServer == null) {
         if (logger.isDebugEnabled()) {
            debug("Connecting using " + inetAddr.getHostAddress() + ", connTimeout: " + connTimeout + ", readTimeout: " + readTimeout);
         }
         zapiServer = new ZapiServer(inetAddr);
         zapiServer.setConnectTimeout(connTimeout);
         zapiServer.setReadTimeout(readTimeout);
         zapiServer.setDecodeCharset(StringUtils.LATIN1);
         if (ssl) {
            zapiServer.setTransport(Transport.HTTPS);
         }
         zapiServer.setLogin(username);
         // The password stays encrypted in memory and is decrypted only when it is handed to the
         // server.
         zapiServer.setPassword(Crypt.decrypt(encryptedPassword));
      }
   }


   // In test mode this returns true without any API call; otherwise it returns true when the
   // forced-takeover call completes, and false when it throws.
   public boolean initiateCFOD() {
      if (testMode) {
         error("CFOD INITIATED IN TEST MODE - NO ACTION TAKEN");
         return true;
      } else {
         try {
            ZapiUtil.cfForceTakeoverDisaster(this);
            return true;
         } catch (Exception ze) {
            return false;
         }
      }
   }

   // Polls the cf status every 5 seconds until it sees TAKEOVER, TAKEOVER_FAILED or the timeout,
   // and sends exactly one result event. The time check runs after each sleep, so a 30000 ms
   // timeout gives about six or seven polls.
   public boolean cfodSuccessful(long cfodSuccessWaitTimeout, String monitorName) throws InterruptedException {
      CfState cfState = null;
      long startTime = System.currentTimeMillis();
      long timeDiff = 0l;
      do {
         if (!testMode) {
            Thread.sleep(5000);
            try {
               // When the fetch fails, the previous cfStatus is kept and its state is checked
               // again.
               cfStatus = ZapiUtil.getCfStatus(this);
            } catch (Exception ze) {
               warn("Exception waiting for CFOD completion: " + ze);
            }
            cfState = cfStatus.getState();
         }
         // In test mode, have to exit immediately; otherwise wait
         // for success, or failure or the timeout.
         if (testMode || cfState == CfState.TAKEOVER) {
            DfmCommand.sendEvent("MetroCluster-TieBreaker:CFOD-Result", "CFOD-Succeeded", monitorName, "CFOD of " + getPartnerName() + " successfully completed");
            return true;
         } else if (cfState == CfState.TAKEOVER_FAILED) {
            DfmCommand.sendEvent("MetroCluster-TieBreaker:CFOD-Result", "CFOD-Failed", monitorName,
                      "CFOD of " + getPartnerName() + " failed: " + cfStatus.getReason());
            return false;
         }         
         timeDiff = (System.currentTimeMillis() - startTime);
      } while (timeDiff <= cfodSuccessWaitTimeout);
      DfmCommand.sendEvent("MetroCluster-TieBreaker:CFOD-Result", "CFOD-Unknown", monitorName, "Timeout waiting for CFOD result on takeover of " + getPartnerName());
      return false;
   }

   // The XML value is in seconds, and the setter multiplies by 1000, e.g. 5 in the config becomes
   // 5000 ms.
   @Element(required=false)
   public int getConnectTimeout() {
      // convert to seconds
      return connectTimeout/1000;
   }

   @Element(required=false)
   public void setConnectTimeout(int connectTimeout) {
      // convert to milliseconds
      this.connectTimeout = connectTimeout*1000;
   }
   
   public String getPartnerName() {
      return systemInfo.getPartnerSystemName();
   }

   public void setTestMode(boolean testMode) {
      this.testMode = testMode;
   }

   public void updateAggrStatus() throws ZapiException {
      loadAggrListInfo();
   }
   
   // Returns true at the first degraded aggregate that is not ignored. An empty map, such as one
   // before updateAggrStatus or after a failed load, gives false.
   public boolean areMirrorsDegraded() {
      for (Aggr aggr : aggrMap.values()) {
         if (!ignoredAggrs.contains(aggr.getName())) {
            // only concerned about non-ignored aggregates
            if (aggr.isMirrorDegraded()) {
               if (logger.isDebugEnabled()) {
                  debug("aggregate " + aggr.getName() + " mirror degraded");
               }
               return true;
            }
         }
      }
      return false;
   }

   public boolean isCfodAbortThresholdExceeded() {
      return cfodAbortThresholdExceeded;
   }

   // Compares the time since mirrorDegradedTime with the threshold in milliseconds and latches the
   // result. For example, degraded at 1000, now 7000 and a threshold of 5000 gives 6000 > 5000, so
   // true.
   public boolean checkCfodAbortThresholdExceeded(long threshold) {
      long timeDiff = System.currentTimeMillis() - mirrorDegradedTime;
      cfodAbortThresholdExceeded = timeDiff > threshold;
      return cfodAbortThresholdExceeded;
   }

   public boolean isRootAggrMirrorDegraded() {
      // Needs rootAggrName from updateStatus and an aggregate map loaded by updateAggrStatus.
      Aggr rootAggr = aggrMap.get(rootAggrName);
      return rootAggr.isMirrorDegraded();
   }

   public CfState getCfState() {
      return cfStatus.getState();
   }
   
   public boolean isInterconnectUp() {
      return cfStatus.isInterconnectUp();
   }
   
   public boolean isCfEnabled() {
      return cfStatus.isEnabled();
   }
   
   /**
    * Return whether this filer is in takeover, i.e. partner
    * has been taken-over by this filer and this filer has
    * not yet reached the 'connected' state.
    */
   public boolean inTakeover() {
      // Once set, the flag stays true through every non-CONNECTED state and clears only on
      // CONNECTED. For example, TAKEN_OVER, then ERROR, then CONNECTED return true, true and
      // false.
      if (inTakeover) {
         if (cfStatus.getState() == CfState.CONNECTED) {
            inTakeover = false;
         }
      } else if (cfStatus.getState().inTakeover()) {
         inTakeover = true;
      }
      return inTakeover;
   }

   /**
    * Check that this monitor can access this filer.
    * Try connecting to one of the target addresses to
    * see if reachable.
    * @throws InterruptedException
    */
   public boolean isReachable() throws InterruptedException {
      // Tries the web, NFS and CIFS ports with the connect timeout in milliseconds and the
      // configured retry count.
      return NetUtils.firstConnectable(inetAddr, new int[]{webPort, nfsPort, cifsPort}, 
                                       connectTimeout, connectRetries, getName());
   }

   public boolean isConnected() {
      return connected;
   }

   public long getMirrorDegradedTime() {
      return mirrorDegradedTime;
   }

   public void setMirrorDegradedTime(long time) {
      // Resetting to 0 also clears the latched abort flag, so a later degradation starts fresh.
      if (time == 0) {
         cfodAbortThresholdExceeded = false;
      }
      mirrorDegradedTime = time;
   }

   private void loadAggrListInfo() throws ZapiException {
      // The map is cleared before the fetch, so when the fetch throws it stays empty until the
      // next successful load.
      aggrMap.clear();
      List<AggrInfo> aggrInfos = ZapiUtil.getAggrInfos(this);
      if (logger.isDebugEnabled()) {
         debug("loading aggregate mirror status");
      }
      for (AggrInfo info : aggrInfos) {
         Aggr aggr = new Aggr(info);
         if (logger.isDebugEnabled()) {
            debug("    " + aggr + (ignoredAggrs.contains(info.getName()) ? " (ignored)" : ""));
         }
         aggrMap.put(aggr.getName(), aggr);
      }
   }

   private String findRootAggrName() throws Exception {
      VolumeInfo info = ZapiUtil.getRootVolumeInfo(this);
      String rootVolName = info.getName();
      // A traditional volume has no containing aggregate, so its own name serves as the root
      // aggregate name.
      if ("trad".equals(info.getType())) {
         return rootVolName;
      }
      String rootAggrName = info.getContainingAggregate();

      if (logger.isDebugEnabled()) {
         debug("Found root aggr: " + rootAggrName);
      }
      return rootAggrName;
   }

   @ElementList(name="ignoredAggrs", entry="ignoredAggr", required=false)
   public void setIgnoredAggrs(HashSet<String> aggrs) {
      ignoredAggrs.clear();
      ignoredAggrs.addAll(aggrs);
   }

   @ElementList(name="ignoredAggrs", entry="ignoredAggr", required=false)
   public HashSet<String> getIgnoredAggrs() {
      // Returning null for an empty set lets the optional element be left out of the written XML.
      if (ignoredAggrs != null && ignoredAggrs.size() > 0) {
         return ignoredAggrs;
      }
      return null;
   }

   // A plaintext password read from the config is stored only in encrypted form, and the config is
   // flagged for rewriting; getPassword returns null, so the plaintext is never written back.
   @Element(required=false)
   public void setPassword(String password) throws Exception {
      encryptedPassword = Crypt.encrypt(password);
      needsWrite = true;
      writeReason = "Unencrypted password(s) found.";
   }
   
   @Element(required=false)
   public String getPassword() {
      return null;
   }
   
   // Log prefixes and event sources change from the configured name to the system name after the
   // first successful status fetch.
   public String getName() {
      if (systemInfo != null) {
         return systemInfo.getSystemName();
      } else {
         return name;
      }
   }

   // Checks every field instead of stopping at the first error, logging each problem. As a side
   // effect it resolves and caches inetAddr.
   public boolean validateConfig(String prefix) {
      boolean valid = true;
      if (username == null || username.length() <= 0) {
         configError(prefix, "username cannot be empty");
         valid = false;
      }
      if (encryptedPassword == null || encryptedPassword.length() <= 0) {
         configError(prefix, "password cannot be empty");
         valid = false;
      }
      if (hostname == null || hostname.length() <= 0) {
         configError(prefix, "hostname cannot be empty");
         valid = false;
      }
      try {
         inetAddr = InetAddress.getByName(hostname);
      } catch (UnknownHostException uhe) {
         configError(prefix, "invalid hostname value " + hostname + ": " + uhe.getMessage());
         valid = false;
      }
      return valid;
   }

   private void configError(String prefix, String message) {
      logger.error(prefix + "-" + getName() + " configuration error: " + message);
   }

   private void debug(String msg) {
      logger.debug(getName() + ": " + msg);
   }

   void warn(String msg) {
      logger.warn(getName() + ": " + msg);
   }

   void error(String msg) {
      logger.error(getName() + ": " + msg);
   }

   public void setDfmId(String id) {
      dfmId = id;
   }

   public String getDfmId() {
      return dfmId;
   }

   public boolean needsWrite() {
      return needsWrite;
   }

   public String getWriteReason() {
      return writeReason;
   }

   NaElem invoke(NaElem xi) throws ZapiException {
      try {
         NaElem resp = zapiServer.invoke(xi);
         // Any successful call resets the failure latches.
         clearApiException();
         return resp;
      } catch (ZapiAuthenticationException zae) {
         String msg = zae.getMessage();
         if (msg == null) {
            msg = "";
         }
         error("ZapiAuthenticationException on " + xi.name + ": " + msg);
         // The authentication event is sent only once per outage; the exception is still rethrown
         // every time.
         if (!authenticationFailure) {
            DfmCommand.sendEvent(COMM_EVENT_CLASS, "Authentication-Failure", getName(), msg);
            authenticationFailure = true;
         }
         throw zae;
      } catch (ZapiFailedException zfe) {
         error("ApiExecutionException on " + xi.name + ": " + zfe.reason + " (" + zfe.errno + ")");
         throw zfe;
      } catch (ZapiException ze) {
         String msg = ze.getMessage();
         if (msg == null) {
            msg = "";
         }
         error("ApiException on " + xi.name + ": " + msg);
         // No event while in the middle of a takeover or giveback transition.
         if ((cfStatus == null || !cfStatus.getState().inTransition()) && !apiError) {
            // The cause's message is preferred because it usually names the underlying I/O
            // failure, with a generic text when both messages are empty.
            msg = (ze.getCause() != null ? ze.getCause().getMessage() : ze.getMessage());
            if (msg == null || msg.length() <= 0) {
               msg = "Error invoking ONTAP API, check log for details";
            }
            DfmCommand.sendEvent(COMM_EVENT_CLASS, "Api-Error", getName(), msg);
            apiError = true;
         }
         throw ze;
      }
   }
   
   private void clearApiException() {
      // The restored event is sent only when a failure latch was set, so repeated successful calls
      // send nothing.
      if (apiError || authenticationFailure) {
         authenticationFailure = false;
         apiError = false;
         DfmCommand.sendEvent(COMM_EVENT_CLASS, "Communication-Restored", getName(), "ONTAP API communications with controller restored");
      }      
   }
}
