/*
 * Checks how DownloadFilesList picks the next file to download from a bandwidth measured on its
 * small sample, and that it refuses any other file as that sample.
 */
package air.org.AIRBandwidthTest;

import static org.junit.Assert.*;

import org.junit.Test;

public class DownloadFilesListTest {

	/**
	 * Always starts from the random350x350.jpg entry and returns only the chosen file's name.
	 */
	private static String guess(double bandwidth) {
		DownloadFilesList files = DownloadFilesList.getInstance();
		return files.guessFileToUse(files.getMatchingFile("random350x350.jpg"), bandwidth).getFileName();
	}

	@Test
	public void eachTierStepsAtItsBoundary() {
		// Each pair shows that a tier's upper bound is inclusive: 500000 still gives the smaller
		// file and 500001 the next. The later bounds are 2, 4 and 8 times 1048576.
		assertEquals("random500x500.jpg", guess(500000));
		assertEquals("random750x750.jpg", guess(500001));
		assertEquals("random750x750.jpg", guess(1000000));
		assertEquals("random1000x1000.jpg", guess(1000001));
		assertEquals("random1000x1000.jpg", guess(2097152));
		assertEquals("random1500x1500.jpg", guess(2097153));
		assertEquals("random1500x1500.jpg", guess(4194304));
		assertEquals("random2000x2000.jpg", guess(4194305));
		assertEquals("random2000x2000.jpg", guess(8388608));
		assertEquals("random2500x2500.jpg", guess(8388609));
	}

	@Test(expected = IllegalArgumentException.class)
	public void onlyTheSmallSampleMayBeUsedForGuessing() {
		DownloadFilesList files = DownloadFilesList.getInstance();
		files.guessFileToUse(files.getMatchingFile("random500x500.jpg"), 1000000);
	}
}
