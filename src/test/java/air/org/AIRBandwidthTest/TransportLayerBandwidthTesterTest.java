/*
 * Checks that TransportLayerBandwidthTester times exactly five raw-socket downloads per
 * networkAction, and counts each failed connection as an exception.
 */
package air.org.AIRBandwidthTest;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import tds.TdsServer;

public class TransportLayerBandwidthTesterTest {

	@Test
	public void timesFiveRawSocketDownloads() throws Exception {
		HttpServer server = TdsServer.start(0);
		try {
			TransportLayerBandwidthTester tester = new TransportLayerBandwidthTester();
			tester.setServerIP("127.0.0.1");
			tester.setPort(server.getAddress().getPort());
			tester.setGetcommand("GET /test/speedtest/random100x100.jpg HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n");
			tester.init();
			NetworkTime measurements = tester.networkAction("download", 2);
			assertEquals(5, measurements.getTotalNumberOfIterations());
			assertEquals(0, measurements.getTotalNumberOfExceptions());
			// Strictly more than 5 * 20000 shows that the counted bytes include the status line
			// and headers, not just the body.
			assertTrue(measurements.getTotalBytesTransferred() > 5 * 20000L);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void stopsAfterFiveFailuresWhereNothingListens() throws Exception {
		int port;
		// The port is closed again before use, so every connection attempt is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		TransportLayerBandwidthTester tester = new TransportLayerBandwidthTester();
		tester.setServerIP("127.0.0.1");
		tester.setPort(port);
		// No GET command is set, yet all five iterations still run and each one fails.
		tester.init();
		NetworkTime measurements = tester.networkAction("download", 2);
		assertEquals(5, measurements.getTotalNumberOfIterations());
		assertEquals(5, measurements.getTotalNumberOfExceptions());
		assertEquals(0, measurements.getTotalBytesTransferred());
	}
}
