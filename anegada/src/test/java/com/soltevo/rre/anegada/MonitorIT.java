/*
 * Runs the monitor with start against two filer processes and the dfm command, polling every
 * second. Each test changes a filer's state file through Program.set while the monitor runs, then
 * waits for the matching event in dfm/events.log, a line in logs/mctb.log or a request in the
 * filer's output file. The helpers fix the order of those changes: afterPass lets a pass end
 * first, and loseFiler2 kills filer2 before filer1 reports the state that calls for a takeover.
 * The processes started in each test are ended after it, even when an assertion fails.
 */
package com.soltevo.rre.anegada;

import static com.soltevo.rre.anegada.Program.count;
import static com.soltevo.rre.anegada.Program.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The monitor (start) as a user runs it: the built jar, both controller stand-ins and the dfm
 * stand-in on its PATH, polling every second.
 */
class MonitorIT {

	/**
	 * A new directory per test, so state files, outputs and logs start empty.
	 */
	@TempDir
	Path dir;

	/**
	 * Each test assigns this before starting anything, so stop() can end the monitor and filers
	 * left running by a failed test.
	 */
	private Program program;

	@AfterEach
	void stop() throws Exception {
		program.stop();
	}

	private void waitForEvent(String event) throws InterruptedException {
		// The leading colon makes the event start right after a colon in the log, so it can't
		// match the tail of a longer event name.
		waitFor(event, () -> program.read("dfm/events.log").contains(":" + event), 60);
	}

	/**
	 * Waits for the end of a pass on a filer (its last call, aggr-list-info), so that a change made
	 * now falls between two passes: an API error in the middle of one ends the monitor's thread.
	 */
	private void afterPass(int filer) throws InterruptedException {
		String out = "filer" + filer + ".out";
		// The count is taken before waiting, and the wait ends once one more aggr-list-info
		// appears. For example, 4 requests so far means the wait ends at 5.
		int passes = count(program.read(out), "aggr-list-info");
		waitFor("a pass on filer" + filer, () -> count(program.read(out), "aggr-list-info") > passes, 30);
	}

	/**
	 * Stops filer2 and makes filer1 report what calls for its takeover: WAITING, the interconnect
	 * down and its root aggregate's mirror degraded.
	 */
	private void loseFiler2(Process filer2) throws Exception {
		// The kill must land between two passes, because an API error in the middle of one ends
		// the monitor's thread.
		afterPass(2);
		filer2.destroy();
		// filer1's state changes only after the monitor has reported filer2 unreachable. Each set
		// replaces the file separately, so the monitor may read it between the three changes.
		waitForEvent("Communications-Event:Api-Error\tfiler2");
		program.set(1, "cf.state", "WAITING");
		program.set(1, "cf.is-interconnect-up", "false");
		program.set(1, "aggr.aggr0", "mirror degraded");
	}

	@Test
	void startReportsEventsAndTakesOverALostFiler() throws Exception {
		// The pair shortens polling from 5 to 1 second, so each expected event arrives well inside
		// the waits' limits.
		program = new Program(dir, "<pollingInterval>5", "<pollingInterval>1");
		program.dfm();
		program.filer(1);
		Process filer2 = program.filer(2);
		Process monitor = program.start("out", Program.JAVA, "-jar", Program.JAR.toString(), "start");

		// Three cf-status requests to filer2 give the monitor time to report anything wrong. The
		// dfm groups and members are already set up by then.
		waitFor("three polls", () -> count(program.read("filer2.out"), "http cf-status") >= 3, 60);
		assertEquals("", program.read("dfm/events.log"), "healthy filers give no event");
		assertEquals("101\tpair1\n102\tpair1/siteA\n103\tpair1/siteB\n", program.read("dfm/groups"));
		assertEquals("102\t2301\n103\t2302\n", program.read("dfm/members"));

		// a failed call in a pass leaves the monitor polling
		program.set(1, "failed.aggr-list-info", "13001 Aggregate list unavailable");
		// Once the failure is logged, the empty value makes the API answer normally again. The
		// following waits then show the monitor is still polling.
		waitFor("a failed aggr-list-info", () -> program.read("logs/mctb.log").contains("ApiExecutionException on aggr-list-info"), 30);
		program.set(1, "failed.aggr-list-info", "");

		// Each change and its reverse must give both events, in that order.
		program.set(1, "cf.is-interconnect-up", "false");
		waitForEvent("Interconnect-Event:Link-Down\tpair1");
		program.set(1, "cf.is-interconnect-up", "true");
		waitForEvent("Interconnect-Event:Link-Up\tpair1");

		program.set(2, "aggr.aggr1", "mirror degraded");
		waitForEvent("Degradation-Event:Mirror-Degradation\tfiler2");
		program.set(2, "aggr.aggr1", "mirrored");
		waitForEvent("Degradation-Event:Mirror-Normal\tfiler2");

		loseFiler2(filer2);
		waitForEvent("CFOD-Result:CFOD-Succeeded\tpair1\tCFOD of filer2 successfully completed");
		// The takeover must reach filer1 as a real request that changes its state, not only be
		// reported.
		assertTrue(program.read("filer1.out").contains("http cf-force-takeover"));
		assertTrue(program.read("filer1.properties").contains("cf.state=TAKEOVER\n"));
		assertTrue(program.read("logs/mctb.log").contains("CFOD-Result:CFOD-Succeeded, source: pair1"));

		// touch creates mctb_stop in the working directory, the monitor's current directory, and
		// the monitor must exit within 40 seconds.
		program.start("touch.out", "touch", "mctb_stop");
		assertTrue(monitor.waitFor(40, TimeUnit.SECONDS), "the kill file ends the monitor");
		assertTrue(program.read("logs/mctb.log").contains("mctb_stop seen"));
	}

	/**
	 * Test mode, a refused password and a filer polled over HTTPS, in one run.
	 */
	@Test
	void testModeAuthenticationAndHttps() throws Exception {
		program = new Program(dir, "<pollingInterval>5", "<pollingInterval>1",
				"<cfodSuccessWaitTimeout>", "<testMode>true</testMode><cfodSuccessWaitTimeout>",
				"(127.0.0.2</hostname>[^/]*/[^/]*/[^/]*<ssl>)false", "$1true");
		Process keytool = program.start("keytool.out", Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "filer2", "-keyalg", "RSA", "-dname", "CN=127.0.0.2", "-ext", "SAN=ip:127.0.0.2", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", "filer2.p12", "-storepass", "changeit");
		assertEquals(0, keytool.waitFor(), program.read("keytool.out"));
		program.dfm();
		program.filer(1);
		Process filer2 = program.filer(2, dir.resolve("filer2.p12").toString());
		// The monitor trusts the same PKCS12 file that filer2 serves its key from.
		program.start("out", Program.JAVA, "-Djavax.net.ssl.trustStore=filer2.p12",
				"-Djavax.net.ssl.trustStorePassword=changeit", "-jar", Program.JAR.toString(), "start");

		waitFor("polls over HTTPS", () -> count(program.read("filer2.out"), "https cf-status") >= 2, 60);
		assertFalse(program.read("filer2.out").contains("http cf-status"));

		// The password changes between two passes, like the kill in loseFiler2.
		afterPass(1);
		program.set(1, "password", "changed");
		waitForEvent("Communications-Event:Authentication-Failure\tfiler1");
		waitFor("three refusals", () -> count(program.read("filer1.out"), "refused credentials") >= 3, 60);
		// Three refusals must give one event, so the monitor reports a failure once rather than on
		// every poll.
		assertEquals(1, count(program.read("dfm/events.log"), "Authentication-Failure"), "one event a failure");
		program.set(1, "password", "secret");
		waitForEvent("Communications-Event:Communication-Restored\tfiler1");

		loseFiler2(filer2);
		waitForEvent("CFOD-Result:CFOD-Succeeded\tpair1");
		assertTrue(program.read("logs/mctb.log").contains("CFOD INITIATED IN TEST MODE - NO ACTION TAKEN"));
		assertFalse(program.read("filer1.out").contains("cf-force-takeover"));
		// In test mode the takeover is logged and reported as succeeded, but no cf-force-takeover
		// is sent and filer1 stays WAITING.
		assertTrue(program.read("filer1.properties").contains("cf.state=WAITING\n"));
	}
}
