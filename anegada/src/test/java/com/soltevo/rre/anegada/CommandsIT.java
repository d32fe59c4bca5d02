/*
 * Each test builds a working directory through Program, with the shipped config edited by regex
 * and replacement pairs. It then runs the built jar, or a class inside it, as a separate JVM, and
 * checks the exit code, the captured output file and the config or logs the run leaves behind.
 * Only the commands that exit on their own are run here, so each run ends within Program.run's 60
 * second limit.
 */
package com.soltevo.rre.anegada;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The commands that end by themselves, run from the built jar as a user runs them.
 */
class CommandsIT {

	/**
	 * JUnit gives every test a new empty directory, so files such as out, conf/ and logs/ never
	 * carry over from one test to another.
	 */
	@TempDir
	Path dir;

	@Test
	void validateEncryptsAPlaintextPassword() throws Exception {
		// The pair swaps one encrypted password element of the shipped config for a plain-text
		// password, which validate must encrypt and write back to conf/config.xml.
		Program program = new Program(dir, "<encryptedPassword>jZ8ZZZPdCR9QTzuUCZWw9CebYBjjjIlltXKtW60NPE8=</encryptedPassword>",
				"<password>secret</password>");

		// The output file is the failure message, so a wrong exit code shows what the jar printed.
		assertEquals(0, program.run("out", "validate"), program.read("out"));

		String config = program.read("conf/config.xml");
		assertFalse(config.contains("<password>"), config);
		// The rewritten element counts together with the other encrypted password that the
		// assertion expects in the config, giving two.
		assertEquals(2, Program.count(config, "<encryptedPassword>"), config);
		assertTrue(program.read("out").contains("Unencrypted password(s) found."));
		assertTrue(program.read("logs/validate.log").contains("pair1: Validation complete"));
	}

	@Test
	void validateReportsWhereTheConfigCantBeRead() throws Exception {
		// Program creates conf/ under missing, so two programs can share one temporary directory.
		// Removing the whole element must give exit code 1 and an error naming the element, its
		// parent and a line.
		Program missing = new Program(dir.resolve("missing"), "<pollingInterval>5</pollingInterval>", "");
		assertEquals(1, missing.run("out", "validate"));
		assertTrue(missing.read("out").contains(
				"Configuration Error: Element <pollingInterval> empty or missing from element <monitor> at line 2"),
				missing.read("out"));

		// The first <enabled> gains a <colour> element in front of it. The line is matched as \d+
		// because it depends on where that element sits in the shipped file.
		Program unknown = new Program(dir.resolve("unknown"), "<enabled>", "<colour>blue</colour><enabled>");
		assertEquals(1, unknown.run("out", "validate"));
		assertTrue(Pattern.compile("Configuration Error: Unknown Element <colour> found in <monitor> at line \\d+")
				.matcher(unknown.read("out")).find(), unknown.read("out"));
	}

	@Test
	void validateRejectsBadValues() throws Exception {
		Program program = new Program(dir, "<pollingInterval>5", "<pollingInterval>0",
				"127.0.0.2", "no-such-host.invalid");

		assertEquals(1, program.run("out", "validate"));

		String out = program.read("out");
		assertTrue(out.contains("pair1 configuration error: invalid pollingInterval: 0, must be > 0"), out);
		assertTrue(out.contains("pair1-siteB-filer2 configuration error: invalid hostname value no-such-host.invalid"), out);
		assertTrue(out.contains("pair1: Validation errors"), out);
	}

	@Test
	void versionPrintsTheBuildsVersionAndDate() throws Exception {
		Program program = new Program(dir);

		assertEquals(0, program.run("out", "version"));

		String out = program.read("out");
		assertTrue(out.contains("Version:    1.0.0"), out);
		assertTrue(Pattern.compile("Build Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d").matcher(out).find(), out);
	}

	@Test
	void unknownCommandPrintsTheUsage() throws Exception {
		Program program = new Program(dir);

		assertEquals(1, program.run("out", "foo"));

		String out = program.read("out");
		assertTrue(out.contains("ERROR, unknown command: foo"), out);
		assertTrue(out.contains("Usage: java -jar anegada.jar [ start | stop | validate | version ]"), out);
	}

	@Test
	void propertiesPrintTheirDefaults() throws Exception {
		Program program = new Program(dir);
		// MyProperties is started by class name through -cp, since -jar would run the jar's main
		// class instead.
		Process process = program.start("out", Program.JAVA, "-cp", Program.JAR.toString(),
				"com.soltevo.rre.anegada.MyProperties");

		assertEquals(0, process.waitFor());

		String out = program.read("out");
		for (MyProperties.PropName name : MyProperties.PropName.values()) {
			// The trailing newline makes each check cover a whole line, so a default that is a
			// prefix of a longer printed value can't pass.
			assertTrue(out.contains(name + "=" + name.getDefault() + "\n"), name + " in " + out);
		}
	}

	@Test
	void dfmCheckListsAndCreatesGroups() throws Exception {
		Program program = new Program(dir);
		// The dfm command found on PATH is given the copied controllers and vfilers files through
		// DFM_STANDIN_DIR, which Program.start sets to dir/dfm.
		program.dfm();
		Process process = program.start("out", Program.JAVA, "-cp", Program.JAR.toString(),
				"com.soltevo.rre.bautils.DfmCommand");

		assertEquals(0, process.waitFor());

		String out = program.read("out");
		assertTrue(out.contains("fas2040rre4 => 2250"), out);
		assertTrue(out.contains("FAS2040RRE5:vf2 => 3002"), out);
		// Each line is an ID, a tab and a name. The groups file must end with exactly these two
		// groups, and the members file with one member of group 102.
		assertEquals("101\ttest_group\n102\ttest_group/sub_group\n", program.read("dfm/groups"));
		assertEquals("102\t2250\n", program.read("dfm/members"));
	}
}
