package air.org.AIRBandwidthTest;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import tds.TdsServer;

public class NetworkAppletTest {
	private static HttpServer server;
	private static String root;
	private final PrintStream console = System.out;
	private final ByteArrayOutputStream page = new ByteArrayOutputStream();
	/**
	 * Fresh for each test, so one test's cached download bytes and last measurements never reach
	 * another.
	 */
	private final NetworkApplet applet = new NetworkApplet();

	@BeforeClass
	public static void startServer() throws Exception {
		server = TdsServer.start(0);
		root = "http://127.0.0.1:" + server.getAddress().getPort() + "/student";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void capturePage() {
		System.setOut(new PrintStream(page, true));
	}

	@After
	public void restoreConsole() {
		System.setOut(console);
	}

	@Test
	public void startTellsThePageTheAppletIsInited() {
		applet.init();
		applet.start();
		assertTrue(page.toString().contains(
				"tdsFireEvent('BandwidthTestApplet', 'event', 'BandwidthTestAppletInited' , 'NA');"));
	}

	@Test
	public void downloadRunsTheSimultaneousConnectionsThenUploadSendsTheCachedBytes() {
		applet.setTotalNumberOfSimultaneousConnections(3);
		applet.setPacketSize(8192);
		NetworkTime download = applet.networkAction("download", 7, root + "/StaticResources/random500x500.jpg", false);
		assertEquals(3, download.getTotalNumberOfIterations());
		assertEquals(0, download.getTotalNumberOfExceptions());
		assertEquals(3 * 500000L, download.getTotalBytesTransferred());
		assertTrue(download.getAmortizedAverageTransferThroughput() > 0);

		// Must follow the download, because it posts the bytes the download cached, so it moves
		// the same total.
		NetworkTime upload = applet.networkAction("upload", 7, root + "/Handlers/Diagnostics.axd", false);
		assertEquals(0, upload.getTotalNumberOfExceptions());
		assertEquals(3 * 500000L, upload.getTotalBytesTransferred());
	}

	@Test
	public void uploadAfterTheCacheIsEmptiedReturnsNull() {
		applet.setDebugMode(false);
		assertNotNull(applet.networkAction("download", 1, root + "/StaticResources/random100x100.jpg", false));
		// With the cache emptied the upload has nothing to send and returns null. Debug off keeps
		// the Total iterations summary off the page.
		applet.setCurrentlySavedBufferToEmpty();
		assertNull(applet.networkAction("upload", 1, root + "/Handlers/Diagnostics.axd", false));
		assertTrue(page.toString().contains("Invalid byte array specified for upload content"));
		assertFalse(page.toString().contains("Total iterations"));
	}

	@Test
	public void speedTestMeasuresDownloadAndUploadAndTellsThePage() {
		// Slot 0 holds the download from the application root and slot 1 the upload to the handler
		// URL, which sends the downloaded bytes.
		NetworkTime[] measurements = applet.runSpeedTests(4, root + "/Handlers/Diagnostics.axd", root);
		assertEquals("download", measurements[0].getAction());
		assertEquals("upload", measurements[1].getAction());
		assertEquals(measurements[0].getTotalBytesTransferred(), measurements[1].getTotalBytesTransferred());
		assertArrayEquals(measurements, applet.getLastSetOfFullMeasurements());
		assertTrue(page.toString().contains("'AppletSpeedTestMeasurementsReady' , ['"
				+ measurements[0].getAmortizedAverageTransferThroughput() + "', '"
				+ measurements[1].getAmortizedAverageTransferThroughput() + "' ]);"));
	}

	@Test
	public void speedTestGivesNullAndTellsThePageZeroForAFailedTransfer() throws Exception {
		String closed;
		// Closing the socket leaves a port where nothing listens.
		try (ServerSocket nothingListens = new ServerSocket(0)) {
			closed = "http://127.0.0.1:" + nothingListens.getLocalPort() + "/student";
		}
		// A failed upload leaves slot 1 null and reports '0.0' beside the real download
		// throughput. A failed download nulls both slots.
		NetworkTime[] uploadFailed = applet.runSpeedTests(5, closed + "/Handlers/Diagnostics.axd", root);
		assertNull(uploadFailed[1]);
		assertTrue(page.toString().contains(", ['"
				+ uploadFailed[0].getAmortizedAverageTransferThroughput() + "', '0.0' ]);"));

		assertArrayEquals(new NetworkTime[2], applet.runSpeedTests(6, root + "/Handlers/Diagnostics.axd", closed));
		assertTrue(page.toString().contains(", ['0.0', '0.0' ]);"));
	}

	@Test
	public void backgroundSpeedTestRunsFromTheApplicationPathOneAtATime() throws Exception {
		// A second background run is refused while the first is busy. The loop then polls for up
		// to 600 * 50 ms = 30 s.
		assertTrue(applet.asynchronousNetworkAction(9, root));
		assertFalse(applet.asynchronousNetworkAction(10, root));
		for (int wait = 0; wait < 600 && applet.getLastSetOfFullMeasurements() == null; wait++) {
			Thread.sleep(50);
		}
		// Id 9 in the result shows that the refused run with id 10 never ran.
		assertEquals(9, applet.getLastSetOfFullMeasurements()[1].getTransactionId());
		assertEquals(0, applet.getLastSetOfFullMeasurements()[1].getTotalNumberOfExceptions());
	}
}
