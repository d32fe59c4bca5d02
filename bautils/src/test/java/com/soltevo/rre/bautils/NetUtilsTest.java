package com.soltevo.rre.bautils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * NetUtils.firstReachable on loopback, which answers, and the broadcast address, whose ping this
 * machine refuses to send, so its task fails at once.
 */
class NetUtilsTest {

	@Test
	void anAddressThatAnswersWinsOverOneThatFailsFirst() throws Exception {
		InetAddress broadcast = InetAddress.getByName("255.255.255.255");
		List<InetAddress> addrs = Arrays.asList(broadcast, InetAddress.getByName("127.0.0.1"));

		// Repeated because invokeAny ends on the first success. A broadcast ping failing first
		// must never turn the result false.
		for (int i = 0; i < 20; i++) {
			assertTrue(NetUtils.firstReachable(addrs, 1000, 1, "test"));
		}
		// With every task failing, invokeAny throws ExecutionException, which firstReachable turns
		// into false.
		assertFalse(NetUtils.firstReachable(Arrays.asList(broadcast), 1000, 1, "test"));
	}
}
