package air.org.AIRBandwidthTest;

/**
 * Plain holder for one transfer's results, with fields starting at 0 and false. Nothing here
 * enforces units. The worker's timings come from System.nanoTime, so they are nanoseconds.
 */
public class Measurements {
	private long timeToSetupConnection = 0;
	private long timeToTransfer = 0;
	private long bytesTransferred = 0;
	private boolean wasThereAnException = false;
	
	/**
	 * @return the timeToSetupConnection
	 */
	public long getTimeToSetupConnection() {
		return timeToSetupConnection;
	}
	/**
	 * @param time the timeToSetupConnection to set
	 */
	public void setTimeToSetupConnection(long time) {
		this.timeToSetupConnection = time;
	}
	/**
	 * @return the timeToTransfer
	 */
	public long getTimeToTransfer() {
		return timeToTransfer;
	}
	/**
	 * @param timeToTransfer the timeToTransfer to set
	 */
	public void setTimeToTransfer(long timeToTransfer) {
		this.timeToTransfer = timeToTransfer;
	}
	/**
	 * @return the bytesTransferred
	 */
	public long getBytesTransferred() {
		return bytesTransferred;
	}
	/**
	 * @param bytesTransferred the bytesTransferred to set
	 */
	public void setBytesTransferred(long bytesTransferred) {
		this.bytesTransferred = bytesTransferred;
	}
	/**
	 * @return the wasThereAnException
	 */
	public boolean getWasThereAnException() {
		return wasThereAnException;
	}
	/**
	 * @param wasThereAnException the wasThereAnException to set
	 */
	public void setWasThereAnException(boolean wasThereAnException) {
		this.wasThereAnException = wasThereAnException;
	}	
}
