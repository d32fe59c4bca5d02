/*
 * Wraps the dfm command-line tool. Each public method builds an argument array, runs it through
 * execProc, and hands the captured lines to a package-private parse method. Those parse methods
 * skip everything up to the first line that begins with ID or a dash, then split the remaining
 * rows on whitespace. execProc merges stderr into stdout and reads all output. It waits about ten
 * seconds at most for the process to exit and only logs a non-zero status, so callers get whatever
 * was printed rather than an exception. The group helpers build on each other: createGroup empties
 * an existing group through clearGroup, which lists its members with getDfmGroupMembers before
 * deleting them.
 */
package com.soltevo.rre.bautils;

import com.soltevo.autozapi.ApiException;
import com.soltevo.common.zapi.annotation.APIRequest;
import com.soltevo.common.zapi.annotation.APIResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DfmCommand {

	private static final Logger logger = Logger.getLogger(DfmCommand.class);
	
	private static final String TEST_GROUP = "test_group";
	private static final String SUB_GROUP = "sub_group";
	
	
	/**
	 * Logs the event at warn level, then raises it through dfm as eventClass:event; an IOException
	 * from the command is swallowed, so a failed event never reaches the caller.
	 */
	public static void sendEvent(String eventClass, String event, String source, String msg) {
		String fullEvent = eventClass + ":" + event;
		
		logger.warn("DFM_EVENT " + fullEvent + ", source: " + source + ": " + msg);
		
		try {
			execProc(new String[]{"dfm", "event", "generate", fullEvent, source, msg});
		}
		catch (IOException ioe) {/* ignored */}
	}
	
	
	/**
	 * Returns a map from the caller's host key to the dfm controller id, built from the controller
	 * list output; only filers whose name matches a key of filers are included.
	 */
	public static Map<String, String> getDfmFilerIdMap(Map<String, ?> filers) throws IOException {
		
		MyProcess dfmProc = execProc(new String[]{"dfm", "controller", "list"});
		
		return parseDfmFilers(filers, dfmProc.getOutput());
	}// end: getDfmFilerIdMap()
	
	
	/**
	 * 
	 * @param filers Keys contain filer hostnames
	 */
	static Map<String, String> parseDfmFilers(Map<String, ?> filers, List<String> output) {
		
		Map<String, String> map = new CaselessHashMap<String>();
		String[] parts;
		boolean foundHeader = false;
		
		for (String line : output) {
		
			line = line.trim();
			
			// skip header and blank lines
			if (line.isEmpty()) continue;
			
			// Every line before the first header or dash separator is ignored, and the header and
			// separator lines themselves are skipped.
			if (line.startsWith("ID") || line.startsWith("-")) {
				foundHeader = true;
				continue;
			}
			
			if (foundHeader) {
				parts = line.split("\\s+");
				
				// A row needs at least four columns to hold an id plus a name followed by three
				// trailing columns.
				if (parts.length < 4) continue;
				
				// filer name is found by skipping the last 3 columns
				String id = parts[0];
				// For a 6-column row [id, a, name, c1, c2, c3], length-4 is index 2, the name.
				String filer = parts[parts.length-4];
				
				// The map is keyed by host as it appears in filers, so it uses the caller's
				// spelling, e.g. the short name when only that is a key.
				String host = containsHost(filer, filers);
				
				logger.debug("Id: " + id + ", Filer: " + filer + ", Host: " + host);
				
				if (host != null) {
					map.put(host, id);
				}
			}// end: found header line
		}// end: foreach line in output
		
		return map;
	}// end: parseDfmFilers()
	
	
	/**
	 * Tries the full name first, then the part before the first dot, so f1.lab matches a key f1;
	 * returns null when neither is a key.
	 */
	private static String containsHost(String host, Map<String, ?> hostnames) {
		
		if (hostnames.containsKey(host)) return host;
		
		String[] parts = host.split("\\.");
		
		if (hostnames.containsKey(parts[0])) {
			return parts[0];
		}
		
		return null;
	}

	
	/**
	 * <p>Gets a map of vFiler IDs from the DFM, the Map key is pFilerHostname:vFilerName, the value the ID
	 * 
	 * @param vFilers
	 */
	public static Map<String, String> getDfmVFilerIdMap(Collection<String> vFilers) throws IOException {
		
		logger.debug("vFiler List: " + Arrays.toString(vFilers.toArray()));
		
		MyProcess dfmProc = execProc(new String[]{"dfm", "vfiler", "list"});
		
		return parseDfmVfilers(vFilers, dfmProc.getOutput());
	}
	
	
	/**
	 * Rows need id, vFiler and physical filer columns; the physical filer is cut to its first
	 * dot-separated label, so a row "8 vf1 f1.lab" gives key f1:vf1 with value 8. Only vFilers
	 * named exactly in vFilers are kept, and a later row with the same key overwrites an earlier
	 * one.
	 */
	static Map<String, String> parseDfmVfilers(Collection<String> vFilers, List<String> output) {
		
		Map<String, String> map = new HashMap<String, String>();
		
		boolean foundHeader = false;
		String[] parts;
		String id, vFiler, pFiler, key;
		
		for (String line : output) {
			line = line.trim();
			// skip header and blank lines
			if (line.isEmpty()) continue;
			if (line.startsWith("ID") || line.startsWith("-")) {
				foundHeader = true;
				continue;
			}
			if (foundHeader) {
				parts = line.split("\\s+");
				if (parts.length < 3) continue;
				
				id = parts[0];
				vFiler = parts[1];
				pFiler = parts[2].split("\\.")[0];
				key = pFiler + ":" + vFiler;
				
				if (vFilers.contains(vFiler)) {
					logger.debug("Found vFiler: " + key + " (" + id + ")");
					map.put(key, id);
				}
			}// end: found header line
		}// foreach line of output
		
		return map;
	}// end: parseDfmVfilers()
	
	
	/**
	 * 
	 * @return Map{groupFullName, DfmGroup}
	 * @throws IOException
	 */
	public static Map<String, DfmGroup> getDfmGroups() throws IOException {
		
		MyProcess dfmProc = execProc(new String[]{"dfm", "group", "list", "-r"});
		
		return parseDfmGroups(dfmProc.getOutput());
	}// end: getDfmGroups()
	
	
	static Map<String, DfmGroup> parseDfmGroups(List<String> output) {
		
		Map<String, DfmGroup> map = new HashMap<String, DfmGroup>();
		boolean foundHeader = false;
		String[] parts;
		
		for (String line : output) {

			line = line.trim();
			
			if (line.isEmpty()) continue;
			
			if (line.startsWith("ID") || line.startsWith("-")) {
				foundHeader = true;
				continue;
			}
			
			if (foundHeader) {
				parts = line.split("\\s+");
				
				try {
					// The parsed value is used only as a check: rows whose first column is not an
					// integer are skipped.
					Integer.parseInt(parts[0]);
				}
				catch (NumberFormatException nfe) {
					// skip
					continue;
				}
				
				DfmGroup group = new DfmGroup(parts[0]);
				StringBuilder fullName = new StringBuilder();
				
				// The full name is every column between the id and the last two, rejoined with
				// single spaces: "17 Top/Child A 4 2" gives Top/Child A, and runs of spaces inside
				// a name collapse to one.
				for (int i=1; i < parts.length-2; i++) {
					fullName.append(parts[i]);
					fullName.append(" ");
				}
				
				group.setFullName(fullName.toString().trim());
				// The short name is the last slash segment, Child A in that example; a name with
				// no slash is its own short name.
				parts = group.getFullName().split("/");
				group.setName(parts[parts.length-1]);
				
				logger.debug("Found group: " + group + ", name: " + group.getName());
				
				map.put(group.getFullName(), group);
			}
		}// end: foreach line in output
			
		return map;
	}// end: parseDfmGroups()
	
	
	public static List<String> getDfmGroupMembers(String groupName) throws IOException {
		
		MyProcess dfmProc = execProc(new String[]{"dfm", "group", "list", "-m", groupName});
		
		return parseDfmGroupMembers(dfmProc.getOutput());
	}// end: getDfmGroupMembers()
	
	
	/**
	 * Returns the member ids from the first column, not the names in the second column, which are
	 * only logged; clearGroup passes these ids straight to dfm group delete.
	 */
	static List<String> parseDfmGroupMembers(List<String> output) {
		
		List<String> list = new ArrayList<String>();
		boolean foundHeader = false;
		String[] parts;
		
		for (String line : output) {
			line = line.trim();
			// skip header/blank lines
			if (line.isEmpty()) continue;
			if (line.startsWith("ID") || line.startsWith("-")) {
				foundHeader = true;
				continue;
			}
			if (foundHeader) {
				parts = line.split("\\s+");
				if (parts.length < 2) continue;
				
				try {
					Integer.parseInt(parts[0]);
				}
				catch (NumberFormatException nfe) {
					// skip lines without a numeric ID
					continue;
				}
				
				logger.debug("Found member: " + parts[1] + " (" + parts[0] + ")");
				list.add(parts[0]);
			}
		}// end: foreach output line
		
		return list;
	}// end: parseDfmGroupMembers()
	
	
	/**
	 * Returns parent/groupName, or groupName alone when parent is null; groupNames must hold full
	 * names such as the keys of getDfmGroups. If the path is already present, the group is emptied
	 * rather than recreated; otherwise it is created, under parent via -p when one is given.
	 */
	public static String createGroup(String groupName, String parent, Set<String> groupNames) throws IOException {
		
		String fullGroupName = (parent != null ? parent + "/" + groupName : groupName);
		String[] cmd;
		
		if (groupNames.contains(fullGroupName)) {
			clearGroup(fullGroupName);
			return fullGroupName;
		}
		
		if (parent != null) {
			cmd = new String[]{"dfm", "group", "create", "-p", parent, groupName};
		}
		else {
			cmd = new String[]{"dfm", "group", "create", groupName};
		}
		
		execProc(cmd);
		
		return fullGroupName;
	}// end: createGroup()
	
	
	/**
	 * Runs cmd directly without a shell and returns its output lines wrapped together with the
	 * process and the logged command text.
	 */
	private static MyProcess execProc(String[] cmd) throws IOException {
		
		StringBuffer logCmd = new StringBuffer();
		
		for (String c : cmd) {
			logCmd.append(c + " ");
		}
		
		ProcessBuilder pb = new ProcessBuilder(cmd);
		// Merging stderr into stdout lets the single reader below drain both streams, so the child
		// cannot block on a full error pipe and its error text ends up in the returned lines.
		pb.redirectErrorStream(true);
		Process proc;
		BufferedReader br = null;
		String line;
		
		if (logger.isDebugEnabled()){
			logger.debug("Executing: " + logCmd);
		}
		
		// Read process output
		List<String> lines = new ArrayList<String>();
		
		try {
			proc = pb.start();
			br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			
			// Output is read to end of stream before waiting, so the wait below normally begins
			// only after the child has closed its output.
			while((line = br.readLine()) != null) {
				lines.add(line);
			}
		}
		catch (IOException ioe) {
			logger.error("Failed to process command '" + logCmd + "': " + ioe.getMessage());
			throw ioe;
		}
		finally {
			if (br != null) br.close();
		}

		waitForProcess(logCmd.toString(), proc);

		// check exit status of the process
		try {
			// A non-zero status is logged but not thrown, so callers still parse whatever was
			// printed; exitValue throws IllegalThreadStateException if the process is still
			// running after the wait.
			if (proc.exitValue() != 0) {
				logger.error(logCmd + ": Non-zero exit status: " + proc.exitValue());
				if (lines.size() > 0) {
					StringBuffer sb = new StringBuffer();
					for (String tmpLine : lines) {
						sb.append(tmpLine);
					}
					logger.error(logCmd + " output:\n" + sb);
				}
			}
		}
		catch (IllegalThreadStateException itse) {
			logger.error(logCmd + " failed to terminate", itse);
		}
		
		return new MyProcess(proc, logCmd, lines);
	}// end: execProc()
	
	
	/**
	 * Blocks until the process exits, but a daemon timer interrupts this thread after 10000 ms;
	 * that makes waitFor throw, and the process is destroyed.
	 */
	private static void waitForProcess(String cmd, Process proc) {
		
		Timer timer = null;
		
		// Don't wait for process to complete if interrupted
		try {
			timer = new Timer(cmd, true);
			final Thread t = Thread.currentThread();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					t.interrupt();
				}
			}, 10000);
			
			proc.waitFor();
		}
		catch (InterruptedException ie) {
			proc.destroy();
		}
		finally {
			if(timer != null) timer.cancel();
			// Clears the interrupt flag, whether the timer set it or it arrived just before
			// cancel, so the timer's interrupt does not carry into the caller's next blocking
			// call.
			Thread.interrupted();
		}
	}// end: waitForProcess()
	
	
	 /**
	  * Adds all members in one dfm group add call, passing each by its dfm id, or by its name when
	  * the id is null; an empty collection runs nothing.
	  */
	 public static void addGroupMembers(String groupName, Collection<? extends DfmItem> members) throws IOException {
		
		if (members.size() <= 0) return;
		
		// Four fixed words plus one slot per member, e.g. 3 members give 7 arguments.
		String[] args = new String[members.size()+4];
		int i = 0;
	
		args[i++] = "dfm";
		args[i++] = "group";
		args[i++] = "add";
		args[i++] = groupName;
		
		for (DfmItem member : members) {
			String id = member.getDfmId();
			if (id == null) id = member.getName();
			
			args[i++] = id;
		}

		execProc(args);
	}// end: addGroupMembers()
	
	 
	 /**
	  * Removes every current member of groupName with one dfm group delete call, using the ids
	  * from getDfmGroupMembers; a group with no members runs nothing.
	  */
	 private static void clearGroup(String groupName) throws IOException {
		 
		List<String> members = getDfmGroupMembers(groupName);
		
		if (members.size() <= 0) return;
		
		String[] args = new String[members.size()+4];
		int i = 0;
		
		args[i++] = "dfm";
		args[i++] = "group";
		args[i++] = "delete";
		args[i++] = groupName;
		
		for (String member : members) {
			args[i++] = member;
		}
		
		execProc(args);
	}// end: clearGroup()
	 


	/**
	 * Sample filer keys used only by main; only the keys are looked up, so the empty values play
	 * no part.
	 */
	private static final Map<String, String> FILERS = new CaselessHashMap<String>();
	private static final List<String> vFILERS;
	
	static {
		FILERS.put("FAS2040RRE3", "");
		FILERS.put("FAS2040RRE4", "");
		FILERS.put("FAS2040RRE5", "");
		FILERS.put("FAS2040RRE6", "");
		
		vFILERS = Arrays.asList("vf1", "vf2");
	}
	
	
	/**
	 * Manual exercise against the local dfm tool: prints the filer, vFiler and group maps, creates
	 * or empties test_group and test_group/sub_group, then adds one hard-coded filer by its dfm
	 * id.
	 */
	public static void main(String[] args) throws Exception {
		
		PropertyConfigurator.configure("log4j.properties");
		
		Map<String, String> idMap = getDfmFilerIdMap(FILERS);
		
		System.out.println("\n\nGetting Filer ID Map:");
		
		for (Map.Entry<String, String> entry : idMap.entrySet()) {
			System.out.println("  " + entry.getKey() + " => " + entry.getValue());
		}
		
		System.out.println("\n\nGetting vFiler ID Map:");
		
		idMap = getDfmVFilerIdMap(vFILERS);
		
		System.out.println("vFiler ID Map:");
		
		for (Map.Entry<String, String> entry : idMap.entrySet()) {
			System.out.println("  " + entry.getKey() + " => " + entry.getValue());
		}
		
		
		System.out.println("\n\nGetting DFM Groups:");
		
		Map<String, DfmGroup> groups = getDfmGroups();
		List<String> members;
		
		for (DfmGroup group : groups.values()) {
			System.out.println("  Group: " + group);
			members = getDfmGroupMembers(group.getFullName());
			
			for (String member : members) {
				System.out.println("    Member: " + member);
			}
		}
		
	
		System.out.println("\n\nCreating group: " + TEST_GROUP);
		
		createGroup(TEST_GROUP, null, groups.keySet());
		
		System.out.println("\n\nCreating group: " + SUB_GROUP);
		
		String fullGroup = DfmCommand.createGroup(SUB_GROUP, TEST_GROUP, groups.keySet());
		
		System.out.println("\n\nAdding member to group: " + fullGroup);
		
		DfmCommand.addGroupMembers(fullGroup, Arrays.asList(
				new Filer() {
					@Override
					public String getName() {
						return "fas2040rre4";
					}
					@Override
					public String getDfmId() {
						return "2250";
					}
					@Override
					public InetAddress getInetAddr() { return null; }
					@Override
					public String getUsername() { return null; }
					@Override
					public String getEncryptedPassword() { return null; }
					@Override
					public boolean isSsl() { return false; }
					@Override
					public void clearApiException() {}
					@Override
					public <S extends APIRequest<T>, T extends APIResponse<S>> void handleApiException(
							S req, ApiException ae) throws Exception {}
				}));
	}// end: main()

}// end: DfmCommand
