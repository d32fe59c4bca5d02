package com.soltevo.rre.anegada;

import static com.soltevo.rre.anegada.Program.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The monitor as a service of Debian's jsvc, which calls Main's init, start, stop and destroy.
 */
class ServiceIT {

	@TempDir
	Path dir;

	private Program program;

	@AfterEach
	void stop() throws Exception {
		program.stop();
	}

	/** Runs jsvc with the arguments given before the ones every call takes, and waits for it. */
	private void jsvc(String... args) throws Exception {
		// The call's own arguments come first, then the shared ones, and last the class jsvc
		// drives.
		List<String> command = new ArrayList<>(List.of("/usr/bin/jsvc"));
		command.addAll(Arrays.asList(args));
		command.addAll(List.of("-home", System.getProperty("java.home"), "-cwd", dir.toString(),
				"-pidfile", dir.resolve("jsvc.pid").toString(),
				"-cp", "/usr/share/java/commons-daemon.jar:" + Program.JAR, Main.class.getName()));
		// jsvc detaches the service, so exit 0 means the start or stop request succeeded, not that
		// the monitor ended.
		assertEquals(0, program.start("jsvc.out", command.toArray(new String[0])).waitFor(), program.read("jsvc.out"));
	}

	@Test
	void jsvcStartsAndStopsTheMonitor() throws Exception {
		program = new Program(dir, "<pollingInterval>5", "<pollingInterval>1");
		program.dfm();

		// "&1" sends stderr to the outfile.
		jsvc("-outfile", dir.resolve("service.out").toString(), "-errfile", "&1");
		// jsvc handles the stop signal once start() has returned: wait for a poll of the monitor.
		waitFor("the monitor polling", () -> program.read("logs/mctb.log").contains("DFM_EVENT"), 60);
		assertTrue(program.read("logs/mctb.log").contains("Starting monitor: pair1"));
		// The pid is read now because the pid file is gone after stop, as the last assertion
		// checks.
		long pid = Long.parseLong(program.read("jsvc.pid").trim());

		jsvc("-stop");
		waitFor("the monitor stopped", () -> program.read("logs/mctb.log").contains("Stop called, terminating."), 30);
		// An ended process gives an empty handle, which counts as not alive.
		waitFor("the service ended", () -> !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false), 30);
		assertFalse(Files.exists(dir.resolve("jsvc.pid")));
	}
}
