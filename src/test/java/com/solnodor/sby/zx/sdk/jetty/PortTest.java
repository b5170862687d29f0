/*
 * Tests StartServer.validatePortAndAllot against ports that the test holds open itself.
 */
package com.solnodor.sby.zx.sdk.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * 端口分配：被占用的端口换成端口+2，五次尝试用完后返回false
 */
public class PortTest {
	@Test
	public void busyPortIsPassedOverUntilFiveTriesAreSpent() throws Exception {
		// Binding port 0 takes a free ephemeral port, and that port stays busy until this block
		// closes.
		try (ServerSocket busy = new ServerSocket(0)) {
			int port = busy.getLocalPort();
			assertTrue(StartServer.validatePortAndAllot(port));
			// Expects port+2 to be chosen, which assumes that port+2 happens to be free at this
			// moment.
			assertEquals(String.valueOf(port + 2), System.getProperty("jshop_port"));
			// With port, port+2 and port+4 all bound, the allocation must return false.
			try (ServerSocket next = new ServerSocket(port + 2); ServerSocket last = new ServerSocket(port + 4)) {
				assertFalse(StartServer.validatePortAndAllot(port));
			}
		}
	}
}
