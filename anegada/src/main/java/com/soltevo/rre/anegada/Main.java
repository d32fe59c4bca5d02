/*
 * Runs the program from the command line: it picks a command from the first argument, sets up
 * log4j, then loads and validates monitor settings, starts each monitor on its own thread, tells
 * running monitors to stop, or prints version data from the jar manifest. init fills the static
 * monitors map that start then walks, so init must run before start. threadMap links each live
 * monitor thread to its Monitor, which lets stop and the restart handler find it. A configuration
 * failure is logged, may send an event through DfmCommand, and ends the JVM with status 1.
 */
package com.soltevo.rre.anegada;

import com.soltevo.rre.bautils.ConfigException;
import com.soltevo.rre.bautils.DfmCommand;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Main
{

	private static final Logger logger = Logger.getLogger(Main.class);

	/**
	 * Set lazily by main or init; the null checks in both make sure logging is configured only
	 * once per process.
	 */
	private static MyProperties properties;
	/**
	 * Filled by init from Config.readConfig and read by start, which uses the values only.
	 */
	private static Map<String, Monitor> monitors;

	/**
	 * Commands, each with the log4j appenders it uses.
	 */
	private enum Command { start("DAEMON"), stop("DAEMON"),
						   /**
						    * The appender list is copied into the system property mctb.appenders
						    * before log4j is configured, so each command logs to its own
						    * appenders.
						    */
						   validate("CONSOLE,VALIDATE"), version("CONSOLE");

		private String appenders;

		private Command(String appenders) { this.appenders = appenders; }

		String getAppenders() { return appenders; }
	};


	/** Private Map to manage threads. */
    private static final Map<Thread, Monitor>   threadMap = new ConcurrentHashMap<Thread, Monitor>();

	/**
	 * Set in main; stays null when init is reached through init(String[]), and configErrorExit
	 * then sends "1" as the host.
	 */
	private static String hostname;

    /**
     * Main method, for when started from command line.
     */
    public static void main(String args[]) throws Exception
    {
        // Stays 0 until a step fails; a 1 skips every later stage and goes straight to
        // System.exit.
        int exitCode = 0;

        // Default command if none given is start.
        Command cmd = Command.start;
        // With no arguments the default start command is kept.
        if(args.length > 0) {
            try {
				// valueOf matches the constant name exactly, so only the lowercase names are
				// accepted; "START" is rejected.
				cmd = Command.valueOf(args[0]);
            } catch (IllegalArgumentException e) {
                System.err.println("ERROR, unknown command: " + args[0]);
                usage();
                exitCode = 1;
            }
        }

        if(exitCode == 0)
        {
            // Set-up logging.
            if(properties == null) {
                properties = MyProperties.getInstance();
                String loggingFile = properties.getProperty(MyProperties.PropName.LOGGING_FILE);

                // First set our custom variable used in log4j.properties so the appropriate
                // appender is used
				System.setProperty("mctb.appenders", cmd.getAppenders());

                // Then tell log4j to watch the configuration file for changes.
                PropertyConfigurator.configureAndWatch(loggingFile);
            }

            if(logger.isDebugEnabled()) {
				logger.debug("Args: " + Arrays.toString(args));
            }

            // Get local hostname to use for events.
            try {
				// If the host name can't be resolved, no command runs at all.
				hostname = InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException uhe) {
                logger.error("ERROR: Can't get local hostname.");
                exitCode = 1;
            }
        }

        if(exitCode == 0)
        {
            switch(cmd)
            {
            case start:
				logger.trace("main start called");
				// start runs even if validation fails, because start skips each invalid monitor on
				// its own and sends an event for it.
				init(true);
				start();
                // Returns instead of breaking so that System.exit is not called; the non-daemon
                // monitor threads keep the JVM running.
                return;

            case validate:
				logger.trace("main validate called");

				// We don't send events when doing config validation.
                if (!init(false)) { exitCode = 1; }
                break;

            case stop:
				logger.trace("main stop called");
				stop();
                break;

            case version:
                printVersion();
                break;

            default:
                System.out.println("ERROR: Unknown command: " + args[0]);
                usage();
                exitCode = 1;
            }
        }

        System.exit(exitCode);
    }


    /**
     * Ignores its arguments and always sends events on configuration failure.
     */
    public static void init(String args[]) throws Exception
    {
		init(true);
    }

    /**
     * Reads the configuration, writes it back if needed and validates
     * each monitor. Returns whether all monitors are valid.
     */
    private static boolean init(boolean throwEvent) throws Exception
    {
        // Only logs; threads started by start replace this with their own restarting handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
            public void uncaughtException(Thread thread, Throwable throwable) {
				logger.warn(thread + " uncaught exception", throwable);
            }
        });

        // Set-up logging.
        if(properties == null) {
            properties = MyProperties.getInstance();
            String loggingFile = properties.getProperty(MyProperties.PropName.LOGGING_FILE);
            // Uses configure rather than configureAndWatch and sets no mctb.appenders, since this
            // path runs only when main did not set up logging.
            PropertyConfigurator.configure(loggingFile);
        }

        logger.trace("init");

        File configFile = new File(properties.getProperty(MyProperties.PropName.CONFIG_FILE));
        File helpFile = new File(properties.getProperty(MyProperties.PropName.HELP_FILE));

        Config config = new Config();

        try
        {
            // Read in the config.
            logger.info("Reading configuration file: " + configFile);
            monitors = config.readConfig(configFile);
        }
        // Configuration errors are fatal to the program.
        catch(ConfigException e) {
            // configErrorExit ends the JVM, so the return below is not reached in practice.
            configErrorExit(throwEvent, e);
            return false;
        }
        // Unexpected errors are also fatal configuration errors.
        catch(Exception e) {
            configErrorExit(throwEvent, e);
            return false;
        }

        // If the config was updated, write it out.
        if(config.needsWrite()) {
            logger.warn("Writing new configuration file, " + configFile + ": " + config.reason());
            // The help file is passed with the config file so writeConfig can use it when writing
            // the new configuration.
            config.writeConfig(configFile, helpFile);
        }

        // Check the validity of each of the monitors.
        boolean valid = true;
        for(Monitor monitor : monitors.values()) {
            // validateConfig is called before the && so that every monitor is checked even after
            // one fails; with three monitors and the second invalid, the third is still validated
            // and its errors logged.
            valid = (monitor.validateConfig() && valid);
        }

        return valid;
    }

    private static void configErrorExit(boolean throwEvent, Throwable t)
    {
        if(t != null)
        {
            // Fall back to toString() for exceptions without a message.
            String msg = t.getMessage();
            // For example, a NullPointerException with no message is logged as its class name.
            if(msg == null){ msg = t.toString(); }

            logger.fatal("Configuration Error: " + msg);

            if(logger.isDebugEnabled())
            {
                // The full stack trace goes to the log only at debug level.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                t.printStackTrace(pw);

                logger.debug(sw.toString());
            }
        }
        else { logger.fatal("Configuration Errors, exiting."); }

        // Config errors aren't tied to any one monitor.
        if(throwEvent)
        {
            try {
                // Any failure while sending the event is swallowed so the exit below always
                // happens.
                DfmCommand.sendEvent("MetroCluster-TieBreaker:Configuration-Error",
                        "Configuration-Failed",
                        (hostname != null?hostname:"1"),
                        "Invalid configuration, MetroCluster TieBreaker cannot start.  See log for details.");
            } catch (Exception e){}
        }

        // Exits with status 1 whether or not an event was sent.
        System.exit(1);
    }

    public static void start()
    {
		logger.trace("start");
		// Read once and captured by the restart handler for every monitor thread.
		final int restartMax = properties.getIntProperty(MyProperties.PropName.RESTART_MAX);

        // Configuration looks good, so start the monitors.
        Thread killFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Look for kill file and exit if found.
                File killFile = new File(properties.getProperty(MyProperties.PropName.KILL_FILE));

                // Sleeps before each check, so a kill file that is already there is noticed after
                // about 20 seconds; an interrupt ends this watcher without stopping the monitors.
                do {
                    try {
                        Thread.sleep(20000);
                    } catch (InterruptedException e) {
                        return;
                    }
                } while(! killFile.exists());

                logger.warn(killFile + " seen, terminating MCTB");
                // The kill file is deleted before stopping, so a later start does not see it and
                // stop again.
                killFile.delete();
                Main.stop();
            }
        }, "KillFileMonitor");
        // Daemon, so this watcher alone never keeps the JVM alive.
        killFileThread.setDaemon(true);
        killFileThread.start();

        for(Map.Entry<String, Monitor> entry : monitors.entrySet())
        {
            final Monitor monitor = entry.getValue();

            // Disabled monitors are skipped quietly; only invalid ones send an event.
            if(! monitor.isEnabled()) {
                logger.warn("Monitor " + monitor.getName() + " disabled, skipping");
                continue;
            }

            if(! monitor.isValid()) {
				DfmCommand.sendEvent("MetroCluster-TieBreaker:Configuration-Error", "Configuration-Failed",
						monitor.getName(), "Invalid configuration, monitor for " +
						monitor.getName() + " not starting.  See log for details.");
                logger.error(monitor.getName() + ": invalid configuration, skipping (see previous log messages).");
                continue;
            }

            logger.info("Starting monitor: " + monitor.getName());
            // Each monitor is initialised before its thread starts.
            monitor.init();

            Thread thread = new Thread(monitor);
            // Registered before start so the uncaught-exception handler and stop can find the
            // monitor from its thread.
            threadMap.put(thread, monitor);
            thread.setName(monitor.getName() + "-monitor");
            // Handle RuntimeExceptions or Errors that cause the monitor thread to stop.
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread th, Throwable t) {
					logger.error("Uncaught exception in thread: " + th.getName(), t);

                    // If it's a RuntimeException, restart unless the monitor has run restartMax times.
					if(t instanceof RuntimeException)
                    {
                        // Only RuntimeExceptions lead to a restart; after an Error the thread
                        // stays dead and keeps its threadMap entry. A restart happens only while
                        // runCount is below restartMax: with restartMax 3, runCount 2 restarts and
                        // runCount 3 does not.
                        Monitor m = threadMap.get(th);

                        if(m != null && m.runCount() < restartMax)
                        {
							logger.error("Restarting monitor due to uncaughtException: " + m.getName());
                            // The new thread gets no "-monitor" name, unlike the first thread.
                            Thread newThread = new Thread(m);
                            threadMap.put(newThread, m);
                            // The same handler is reused, so the restarted thread can itself be
                            // restarted until the limit is reached.
                            newThread.setUncaughtExceptionHandler(this);
                            newThread.start();
                        }

                        // The dead thread is removed after its replacement is added, so threadMap
                        // never lacks a live entry for the monitor.
                        threadMap.remove(th);
                    }
                }
            });
            thread.start();
        }
    }

    public static void stop()
    {
		logger.trace("stop");
		logger.warn("Stop called, terminating.");

        // Send interrupt() to all running threads to exit Thread.sleep.
        Monitor monitor;
        Thread thread;
        // Iterating a ConcurrentHashMap does not throw ConcurrentModificationException while the
        // restart handler adds or removes entries.
        for(Map.Entry<Thread, Monitor> entry : threadMap.entrySet())
        {
            monitor = entry.getValue();
			logger.debug("Stopping " + monitor.getName());
            // The terminate flag is set before the interrupt, so a monitor woken from sleep sees
            // it.
            monitor.setTerminate(true);

			thread = entry.getKey();
            thread.interrupt();    
        }
    }

    public static void destroy() {}

    private static void usage()
    {
        // The jar name shown in the usage line comes from the code source location.
        URL loc = Main.class.getProtectionDomain().getCodeSource().getLocation();
        File path = new File(loc.getPath());
        System.err.println("Usage: java -jar " + path.getName() + " [ start | stop | validate | version ]"); 
    }

    private static void printVersion()
    {
        // try-with-resources closes the manifest stream on every path.
        try (InputStream stream = Main.class.getResourceAsStream("/META-INF/MANIFEST.MF")) {

            if(stream == null) {
                System.err.println("Couldn't find manifest.");
                return;
            }

            Manifest manifest = new Manifest(stream);
            Attributes attributes = manifest.getMainAttributes();
            System.out.println("\nMetroCluster TieBreaker");
            System.out.println("Copyright (c) 2011-2014 Example Corp., All rights reserved.");
            // An attribute missing from the manifest prints as "null".
            System.out.println("Version:    " + attributes.getValue("Implementation-Version"));
            System.out.println("Build Date: " + attributes.getValue("Built-Date") + "\n");
        } catch (IOException e) {
            System.err.println("Couldn't read manifest.");
        }
    }
}
