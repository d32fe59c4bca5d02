package com.soltevo.rre.anegada;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the built jar, the stand-ins of stubs/ and their files in a working directory of a test.
 */
class Program {

	/**
	 * Relative paths resolve against the module root, the tests' working directory, where target/
	 * and conf/ live.
	 */
	static final Path JAR = Path.of("target/anegada.jar").toAbsolutePath();
	/**
	 * stubs/ sits beside the module, hence the ".." and the normalize.
	 */
	static final Path STUBS = Path.of("../stubs").toAbsolutePath().normalize();
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

	final Path dir;
	private final List<Process> processes = new ArrayList<>();

	/** A working directory with conf/ as shipped, the config changed by each pair of regex and replacement. */
	Program(Path dir, String... replacements) throws IOException {
		this.dir = dir;
		Files.createDirectories(dir.resolve("conf"));
		Files.copy(Path.of("conf/log4j.properties"), dir.resolve("conf/log4j.properties"));
		String config = Files.readString(Path.of("conf/config.xml"));
		// The arguments pair up as regex and replacement, so their count must be even.
		for (int i = 0; i < replacements.length; i += 2) {
			// Each pair applies to the result of the one before it, and a replacement may use
			// $1-style groups.
			config = config.replaceAll(replacements[i], replacements[i + 1]);
		}
		Files.writeString(dir.resolve("conf/config.xml"), config);
	}

	/** Starts a command in the working directory, its output going to the file out. */
	Process start(String out, String... command) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve(out).toFile());
		// Every child process gets these, so the dfm command on PATH works on this test's own dfm
		// folder.
		builder.environment().put("DFM_STANDIN_DIR", dir.resolve("dfm").toString());
		// stubs/bin comes first, so its commands shadow any installed ones of the same name.
		builder.environment().put("PATH", STUBS.resolve("bin") + File.pathSeparator + System.getenv("PATH"));
		Process process = builder.start();
		processes.add(process);
		return process;
	}

	/** Runs the jar to its end and returns its exit code; its output is in the file out. */
	int run(String out, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(JAVA, "-jar", JAR.toString()));
		command.addAll(Arrays.asList(args));
		Process process = start(out, command.toArray(new String[0]));
		// The test fails if the jar runs past 60 s; exitValue is read only after the process has
		// ended.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "ended");
		return process.exitValue();
	}

	/** Starts the controller stand-in of filerN on 127.0.0.N from a copy of its example state. */
	Process filer(int n, String... keystore) throws Exception {
		Path state = dir.resolve("filer" + n + ".properties");
		// A state file already present is kept, so a restarted filer keeps the changes made
		// through set.
		if (!Files.exists(state)) {
			Files.copy(STUBS.resolve("filer" + n + ".properties"), state);
		}
		List<String> command = new ArrayList<>(List.of(JAVA, STUBS.resolve("FilerStandIn.java").toString(),
				"127.0.0." + n, state.toString()));
		command.addAll(Arrays.asList(keystore));
		Process process = start("filer" + n + ".out", command.toArray(new String[0]));
		// Returns only after the startup line is printed, so the filer can take calls at once.
		waitFor("filer" + n + " started", () -> read("filer" + n + ".out").contains("Filer stand-in on"), 60);
		return process;
	}

	/** Copies the dfm stand-in's example folder. */
	void dfm() throws IOException {
		Files.createDirectories(dir.resolve("dfm"));
		for (String file : new String[] { "controllers", "vfilers" }) {
			Files.copy(STUBS.resolve("dfm").resolve(file), dir.resolve("dfm").resolve(file));
		}
	}

	/** Sets a property of a stand-in's state file, replacing the file at once as an editor does. */
	void set(int filer, String key, String value) throws IOException {
		Path state = dir.resolve("filer" + filer + ".properties");
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(state)) {
			// Only keys already in the file change; a key that is missing is not added.
			lines.add(line.startsWith(key + "=") ? key + "=" + value : line);
		}
		Path written = Files.write(dir.resolve("state.new"), lines);
		// Moving the finished file over the old one atomically means a reader never sees a
		// half-written state.
		Files.move(written, state, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** A file of the working directory, or "" while it is missing. */
	String read(String file) {
		try {
			return Files.readString(dir.resolve(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A missing or unreadable file reads as empty, so waits simply keep polling.
			return "";
		}
	}

	static int count(String text, String part) {
		// The part is quoted as a literal, and the -1 limit keeps trailing empty pieces:
		// count("a,b,", ",") is 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	static void waitFor(String what, BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			// The deadline is checked before each sleep, so a condition that is already true never
			// fails.
			assertTrue(System.currentTimeMillis() < end, what + " within " + seconds + " s");
			Thread.sleep(200);
		}
	}

	/** Ends every process started. */
	void stop() throws InterruptedException {
		// Processes end in the order they started, each waited on for up to 10 s.
		for (Process process : processes) {
			process.destroy();
			process.waitFor(10, TimeUnit.SECONDS);
		}
	}
}
