/*
 * Starts a DNSLookupThread per host and reads its result after waiting; localhost must give the
 * IPv4 loopback address and a reserved .invalid name null.
 */
package com.zenvivio.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DNSLookupThreadTest {

	private static String lookup(String host) throws InterruptedException {
		DNSLookupThread thread = new DNSLookupThread(host);
		thread.start();
		// Waits at most five seconds, so a hung lookup cannot stall the test.
		thread.join(5000);
		return thread.getIP();
	}

	@Test
	public void resolvesLocalhostAndNotAnUnknownName() throws Exception {
		assertEquals("127.0.0.1", lookup("localhost"));
		assertNull(lookup("no-such-host.invalid"));
	}
}
