/*
 * Checks reachability by racing one task per target on a fixed pool sized to the number of
 * targets: firstReachable pings addresses and firstConnectable opens TCP connections to ports.
 * Each task returns true only on success and throws otherwise. That way ExecutorService.invokeAny
 * returns true from the first success and fails only when every task fails. invokeAny cancels
 * tasks that are still running once it has a result, and both methods shut their pool down on
 * return.
 */
package com.soltevo.rre.bautils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class NetUtils {

	private static final Logger logger = Logger.getLogger(NetUtils.class);
	
	/**
	 * 
	 * @param addrs addresses to attempt to acquire a ping response from
	 * @param timeout ping timeout in milliseconds
	 * @return true once any address answers, false when none does
	 */
	public static boolean firstReachable(
			Collection<InetAddress> addrs,
			final int timeout,
			final int retries,
			String poolName) throws Exception {
	
		// addrs must be non-empty, since Executors rejects a pool of zero threads; retries sets
		// how many pings each address gets, and each ping waits up to timeout ms.
		final List<Callable<Boolean>> tasks = new ArrayList<Callable<Boolean>>(addrs.size());
		
		for (InetAddress gwAddr : addrs) {
			tasks.add(getPingTask(gwAddr, timeout, retries));
		}
		
		// One thread per address lets all pings run at once, so slow unreachable addresses do not
		// delay a reachable one.
		ExecutorService executor = Executors.newFixedThreadPool(addrs.size(), new NamedThreadFactory(poolName + "-ping"));
		
		try {
			// There is no overall timeout here, unlike firstConnectable, so when no address
			// answers this takes as long as the slowest task.
			return executor.invokeAny(tasks);
		}
		catch (ExecutionException ee) {
			// every ping task failed
			return false;
		}
		finally {
			executor.shutdown();
		}
	}// end: firstReachable()
	
	
	/**
	 * Each attempt is followed by a 500 ms pause when it misses, e.g. timeout 1000 and retries 3
	 * take at most about 4.5 s before failing; with retries of zero or less no ping is sent and
	 * the task fails at once.
	 */
	private static Callable<Boolean> getPingTask(final InetAddress addr, final int timeout, final int retries) {
		
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				
				if (logger.isDebugEnabled()) {
					logger.debug("Pinging: " + addr.getHostAddress());
				}
				
				try {
					for (int i=1; i <= retries; i++) {
						if (addr.isReachable(timeout)) {
							if (logger.isDebugEnabled()) {
								logger.debug("  " + addr.getHostAddress() + " reachable");
							}
							return Boolean.TRUE;
						}
						
						try { Thread.sleep(500); }
						catch (InterruptedException ie) {
							logger.debug("Thread interrupted");
							// Restores the interrupt flag, set when invokeAny cancels this task
							// after another address answered, and stops retrying.
							Thread.currentThread().interrupt();
							break;
						}
						
						if (logger.isDebugEnabled()) {
							logger.debug("  ping retry " + i);
						}
					}// end: attempt ping 'retries' times
				}
				catch (IOException ioe) {
					logger.warn("  " + addr.getHostAddress() + " ping failed: " + ioe.getMessage());
				}

				if (logger.isDebugEnabled()) {
					logger.debug(addr.getHostAddress() + " NOT reachable");
				}
				
				// Fails, so that invokeAny waits for an address that answers
				throw new IOException(addr.getHostAddress() + " NOT reachable");
			}// end: call()
		};// end: Callable
		
		
	}// end: getPingTask()
	

	/**
	 * Tries all ports at once in up to retries + 1 rounds, each capped at timeout ms by invokeAny;
	 * e.g. retries 2 and timeout 3000 give at most three rounds and about 9 s. ports must be
	 * non-empty for the same pool-size reason as firstReachable.
	 */
	public static boolean firstConnectable(InetAddress addr, int ports[], int timeout, int retries, String poolName) throws InterruptedException {
		
		List <Callable<Boolean>> tasks = new ArrayList<Callable<Boolean>>(ports.length);
		for (int port : ports) {
			tasks.add(getConnectTask(addr, port, timeout));
		}
		
		ExecutorService executor = Executors.newFixedThreadPool(tasks.size(), new NamedThreadFactory(poolName + "-conn"));
		
		try {
			boolean connected;
			
			for (int i = retries; i >= 0; i--) {
				try {
					 connected = executor.invokeAny(tasks, timeout, TimeUnit.MILLISECONDS);
					 
					 // Tasks only ever return TRUE, so reaching here means some port accepted a
					 // connection.
					 if (connected) return true;
				}
				catch (ExecutionException ee) {
					// just need one to connect. ignore failures
					Throwable cause = ee.getCause();
					// Refused connections are expected and already logged by the task at debug
					// level, so only other causes are reported here.
					if (!(cause instanceof ConnectException)){
						logger.error("ExecutionException attempting to connect to vFiler " + addr.getHostAddress(), ee);
					}
				}
				catch (TimeoutException te) {
					// On timeout invokeAny cancels the running connects, interrupting their
					// blocking connect calls before the next round.
					logger.warn("Timeout on connect " + addr.getHostAddress() + ", retrying " + i + " more times.");
				}
			}// end: retries
		}
		finally {
			executor.shutdown();
		}
		
		return false;
	}// end: firstConnectable()
	
	
	/**
	 * The task opens a blocking connection to addr:port and closes it straight away, so success
	 * only proves the port accepts connections; the connect has no timeout of its own and is cut
	 * short only by cancellation from invokeAny.
	 */
	private static Callable<Boolean> getConnectTask(final InetAddress addr, final int port, final int timeout) {
		
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				SocketChannel channel = null;
				
				try {
					if (logger.isDebugEnabled()) {
						logger.debug("Opening connection to: " + addr.getHostAddress() + ":" + port);
					}
					
					channel = SocketChannel.open();
					channel.configureBlocking(true);
					channel.connect(new InetSocketAddress(addr, port));
					
					if (logger.isDebugEnabled()) {
						logger.debug("Successful connect to: " + addr.getHostAddress() + ":" + port);
					}
					
					return Boolean.TRUE;
				}
				catch (ClosedByInterruptException cbie) {
					// worker thread is shutting down, just kill the task
					Thread.interrupted();
					// After the flag is cleared above, a cancelled connect is reported as
					// InterruptedException, which keeps it apart from a refused one.
					throw new InterruptedException();
				}
				catch (ConnectException ce) {
					if (logger.isDebugEnabled()) {
						logger.debug(ce.getMessage() + " attempting to connect to " + addr.getHostAddress() + ":" + port);
					}
					// re-throw so we can log a single message if connection cannot be made
					throw ce;
				}
				catch (Exception e) {
					logger.error("SocketChannel: " + addr + ":" + port, e);
					throw e;
				}
				finally {
					if (channel != null) {
						// Closing in finally releases the socket on every path, including success.
						try {channel.close();} catch (Exception e) {}
					}
				}
			}// end: call()
			
		};// end: Callable
	}// end: getConnectTask()
	
	
}// end: NetUtils
