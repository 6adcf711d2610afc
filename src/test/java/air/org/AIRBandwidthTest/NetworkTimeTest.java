/*
 * Checks how NetworkTime folds each measurement into totals, averages and minimum and maximum
 * throughput, and how failed or wrongly sized transfers are counted. The expected values fit bytes
 * * 8 divided by the time in nanoseconds over 1e9.
 */
package air.org.AIRBandwidthTest;

import static org.junit.Assert.*;

import org.junit.Test;

public class NetworkTimeTest {

	@Test
	public void throughputComesFromTheTotalNetworkTimeWhenSetElseFromTheSummedTransferTime() {
		NetworkTime summed = new NetworkTime("download", 1, 1000, true);
		summed.addNewTimeMeasurement(1000000, 10, 1000, false);
		summed.addNewTimeMeasurement(3000000, 10, 1000, false);
		// 2000 bytes is 16000 bits, over the summed 4000000 ns (0.004 s), which gives 4000000.
		assertEquals(4000000.0, summed.getAmortizedAverageTransferThroughput(), 1e-6);

		NetworkTime wallClock = new NetworkTime("download", 1, 1000, true);
		// Once set, the total network time replaces the summed time: 16000 bits over 0.002 s gives
		// 8000000.
		wallClock.setTotalNetworkTime(2000000);
		wallClock.addNewTimeMeasurement(1000000, 10, 1000, false);
		wallClock.addNewTimeMeasurement(3000000, 10, 1000, false);
		assertEquals(8000000.0, wallClock.getAmortizedAverageTransferThroughput(), 1e-6);
	}

	@Test
	public void minimumAndMaximumThroughputComeFromTheSlowestAndFastestTransfer() {
		NetworkTime time = new NetworkTime("download", 1, 1000, true);
		time.addNewTimeMeasurement(2000000, 10, 1000, false);
		time.addNewTimeMeasurement(1000000, 30, 1000, false);
		time.addNewTimeMeasurement(4000000, 20, 1000, false);
		time.addNewTimeMeasurement(3000000, 20, 1000, false);
		// Each transfer is 8000 bits. 4000000 ns is the slowest at 2000000 and 1000000 ns the
		// fastest at 8000000. Setup averages (10+30+20+20)/4 = 20.
		assertEquals(2000000.0, time.getMinimumThroughput(), 1e-6);
		assertEquals(8000000.0, time.getMaximumThroughput(), 1e-6);
		assertEquals(20.0, time.getAmortizedAverageSetupTime(), 1e-9);

		NetworkTime failedFirst = new NetworkTime("download", 1, 1000, true);
		// A failed first measurement does not seed the minimum with zero. Only the two good
		// transfers, at 4000000 and 8000000, count.
		failedFirst.addNewTimeMeasurement(0, 0, 0, true);
		failedFirst.addNewTimeMeasurement(2000000, 10, 1000, false);
		failedFirst.addNewTimeMeasurement(1000000, 10, 1000, false);
		assertEquals(4000000.0, failedFirst.getMinimumThroughput(), 1e-6);
		assertEquals(8000000.0, failedFirst.getMaximumThroughput(), 1e-6);
	}

	@Test
	public void failedIterationCountsAsAnExceptionAndAddsNoBytes() {
		NetworkTime time = new NetworkTime("upload", 1, 1000, true);
		time.addNewTimeMeasurement(1000000, 10, 1000, false);
		// The failed iteration adds neither its 999 bytes nor its 5000000 ns and is stored with 0
		// bytes. Its size differing from 1000 does not throw.
		time.addNewTimeMeasurement(5000000, 10, 999, true);
		assertEquals(2, time.getTotalNumberOfIterations());
		assertEquals(1, time.getTotalNumberOfExceptions());
		assertEquals(1000, time.getTotalBytesTransferred());
		assertEquals(1000000, time.getTotalTimeToTransferFile());
		assertEquals(0, time.getMeasurements()[1].getBytesTransferred());
	}

	@Test
	public void differingByteCountThrowsOnlyWhenCheckingIsOn() {
		NetworkTime checked = new NetworkTime("download", 1, 1000, true);
		try {
			// With checking on, 999 against the expected 1000 throws before anything is added.
			checked.addNewTimeMeasurement(1000000, 10, 999, false);
			fail("a differing byte count must throw");
		} catch (IllegalArgumentException expected) {
			assertEquals(0, checked.getTotalBytesTransferred());
		}

		// With checking off and an expected size of -1, any byte count is accepted.
		NetworkTime unchecked = new NetworkTime("download", 1, -1, false);
		unchecked.addNewTimeMeasurement(1000000, 10, 999, false);
		assertEquals(999, unchecked.getTotalBytesTransferred());
	}
}
