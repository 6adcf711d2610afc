/*
 * Collects timing samples for one network action identified by an action name and a transaction
 * id. Each call to addNewTimeMeasurement appends a Measurements entry, adds it to the running
 * totals, updates the indices of the fastest and slowest transfer and setup samples, and then
 * recalculates the averages and throughputs, so the getters reflect every sample added so far.
 * Failed iterations stay in the list with zero values and count as exceptions, which takes them
 * out of the average's divisor. A total network time set from outside replaces the summed transfer
 * time as the throughput divisor at the next recalculation.
 */
package air.org.AIRBandwidthTest;

import java.util.LinkedList;

public class NetworkTime{
  private int totalIterations = 0;
  private int totalExceptions = 0;
  private long totalBytes = 0;
  private long totalConnectionSetUpTime  = 0;
  private long totalTimeToTransferFile = 0;
  private String action = "";
  private int transactionId = -1;
  /**
   * Each index points into measurements; all start at 0, and the first successful measurement is
   * the initial min and max.
   */
  private int minimumTransferTimeIndex = 0;
  private int maximumTransferTimeIndex = 0;
  private int minimumConnectionSetupTimeIndex = 0;
  private int maximumConnectionSetupTimeIndex = 0;
  private long perIterationBytes = 0;
  private LinkedList<Measurements> measurements = new LinkedList<Measurements>();
  /**
   * Times fed in are nanoseconds; BYTEFACTOR in recalculateOrderStatistics turns bytes per
   * nanosecond into bits per second.
   */
  private double amortizedAverageTransferThroughput = 0.0; // bps
  private double amortizedAverageSetupTime = 0.0; // nanoseconds
  private double averageTransferTime = 0.0; 
  private double averageConnectionSetupTime = 0.0; 
  private double minimumThroughput = 0.0; 
  private double maximumThroughput = 0.0; 
  /**
   * Zero means unset; when nonzero, recalculateOrderStatistics divides the total bytes by it
   * instead of by the summed transfer time.
   */
  private long totalNetworkTime = 0;
  /**
   * When true, every successful sample must report exactly perIterationBytes, or
   * addNewTimeMeasurement throws.
   */
  private boolean checkForTransferSizeConsistency = true;

   public NetworkTime(String action, int transactionId, long
                     perIterationBytes, boolean checkForTransferSizeConsistency) {
     this.action = action;
     this.transactionId = transactionId;
     this.perIterationBytes = perIterationBytes;
     this.checkForTransferSizeConsistency =
     checkForTransferSizeConsistency;
   }

   public long getTotalNetworkTime(){
   	return totalNetworkTime;
   }

   /**
    * Takes effect only at the next addNewTimeMeasurement, because nothing here recalculates the
    * throughput.
    */
   public void setTotalNetworkTime(long time){
   	totalNetworkTime = time;
   }

   public int getTotalNumberOfExceptions(){
     return totalExceptions;
   }

   public int getTotalNumberOfIterations(){
     return totalIterations;
   }

   public String getAction(){
   	return action;
   }

   public int getTransactionId(){
   	return transactionId;
   }
   public long getTotalBytesTransferred(){
     return totalBytes;
   }

   public long getTotalTimeToTransferFile(){
     return totalTimeToTransferFile;
   }

   public long getTotalTimeForConnectionSetup(){
     return totalConnectionSetUpTime;
   }

   /**
    * Copies the entries into a new array in insertion order; returns null, not an empty array,
    * when nothing has been recorded.
    */
   public Measurements[] getMeasurements(){
     if(measurements.size() > 0){
       Measurements[] returnArray = new Measurements[measurements.size()];
       for(int index = 0; index < measurements.size(); index++)
         returnArray[index] = measurements.get(index);
       return returnArray;
     }else
     	return null;
   }

	
   /**
    * Synchronized so concurrent callers cannot interleave the append, the index updates and the
    * recalculation. The sample is appended and counted as an iteration before the byte-count
    * check, so a rejected sample stays in the list and in totalIterations but adds nothing to the
    * byte or time totals and skips the recalculation.
    */
   public synchronized void addNewTimeMeasurement(long
	timeToTransfer, long timeToSetupConnection, long bytesTransferred,
	boolean wasThereAnException) throws IllegalArgumentException{

     Measurements measurement = new Measurements();
     measurements.add(measurement);
     measurement.setWasThereAnException(wasThereAnException);
     incrementTotalNumberOfIterations();

     if(wasThereAnException){
     	// With zeros, any successful sample beats this one in the maximum comparisons below, and
     	// adding zero leaves the totals unchanged.
     	measurement.setTimeToTransfer(0);
        measurement.setTimeToSetupConnection(0);
        measurement.setBytesTransferred(0);
        incrementTotalNumberOfExceptions();
        addToTotalBytes(0);
        addToTotalTimeForConnectionSetup(0);
        addToTotalTimeToTransferFile(0);
     }else{
     	measurement.setTimeToTransfer(timeToTransfer);
        measurement.setTimeToSetupConnection(timeToSetupConnection);

        if(checkForTransferSizeConsistency && (bytesTransferred !=
           perIterationBytes)) {

           throw new IllegalArgumentException("The number of bytes transferred in this iteration is not the same as every other iteration.");

        }

        measurement.setBytesTransferred(bytesTransferred);

        // Until the first success the minimum indices stay on a failed first entry; it takes them.
        if(measurements.get(minimumTransferTimeIndex).getWasThereAnException())
          minimumTransferTimeIndex = minimumConnectionSetupTimeIndex = (measurements.size() - 1);

        // Ties move the maximum to the newest sample, and because of the else a new maximum is
        // never also tested as a minimum. Example: after a failed first entry, the first success
        // at index 1 has already taken the minimum indices above, and here it also takes the
        // maximum, since 0 <= its time.
        if(measurements.get(maximumTransferTimeIndex).getTimeToTransfer() <= measurement.getTimeToTransfer())
          maximumTransferTimeIndex = (measurements.size() - 1);
        else if(measurements.get(minimumTransferTimeIndex).getTimeToTransfer() >= measurement.getTimeToTransfer())
          minimumTransferTimeIndex = (measurements.size() - 1);
        if(measurements.get(maximumConnectionSetupTimeIndex).getTimeToSetupConnection() <= measurement.getTimeToSetupConnection())
          maximumConnectionSetupTimeIndex = (measurements.size() - 1);
        else if(measurements.get(minimumConnectionSetupTimeIndex).getTimeToSetupConnection() >= measurement.getTimeToSetupConnection())
          minimumConnectionSetupTimeIndex = (measurements.size() - 1);

        addToTotalBytes(bytesTransferred);
        addToTotalTimeForConnectionSetup(timeToSetupConnection);
        addToTotalTimeToTransferFile(timeToTransfer);
     }

     recalculateOrderStatistics();
   }

   public double getAmortizedAverageTransferThroughput() {
   	return amortizedAverageTransferThroughput;
   }

   public double getAmortizedAverageSetupTime() {
   	return amortizedAverageSetupTime;
   }

   public double getMaximumThroughput() {
   	return maximumThroughput;
   }

   public double getMinimumThroughput() {
   	return minimumThroughput;
   }

   /**
    * Builds one labelled line per statistic, each ending in a newline.
    */
   public String toString(){
     StringBuilder buffer = new StringBuilder();
     buffer.append("Transaction id: " + this.getTransactionId() + "\n");
     buffer.append("Action: " + this.getAction() + "\n");
     buffer.append("Total iterations: " + this.getTotalNumberOfIterations() + "\n");
     buffer.append("Total exceptions: " + this.getTotalNumberOfExceptions() + "\n");
     buffer.append("Total bytes: " + this.getTotalBytesTransferred() + "\n");
     buffer.append("Total connection set up time: " + this.getTotalTimeForConnectionSetup() + "\n");
     buffer.append("Average connection set up time: " + this.getAmortizedAverageSetupTime() + "\n");
     buffer.append("Total transfer time: " + this.getTotalTimeToTransferFile() + "\n");
     buffer.append("Total network time: " + this.getTotalNetworkTime() + "\n");
     buffer.append("Amortized throughput (bps): " + this.getAmortizedAverageTransferThroughput() + "\n");
     buffer.append("Minimum throughput (bps): " + this.getMinimumThroughput() + "\n");
     buffer.append("Maximum throughput (bps): " + this.getMaximumThroughput() + "\n");
     return buffer.toString();
    }

   private void incrementTotalNumberOfExceptions(){
     totalExceptions++;
   }

   private void incrementTotalNumberOfIterations(){
     totalIterations++;
   }

   private void addToTotalBytes(long bytes){
     totalBytes = bytes + totalBytes;
   }

   private void addToTotalTimeToTransferFile(long time){
     totalTimeToTransferFile = totalTimeToTransferFile + time;
   }

   private void addToTotalTimeForConnectionSetup(long time){
     totalConnectionSetUpTime = totalConnectionSetUpTime + time;
   }

   private void recalculateOrderStatistics(){
     // 8 bits per byte times 1e9 nanoseconds per second; 500000 bytes over 1000000000 ns gives
     // 500000 * 8e9 / 1e9 = 4000000 bps.
     double BYTEFACTOR = 8000000000.0;
     int totalIterationsToUse = (getTotalNumberOfIterations() -
     getTotalNumberOfExceptions());

     // Divides only by successful iterations, since failed ones add zero setup time; for example,
     // 3 iterations with 1 exception and 600 ns in total give 300 ns.
     amortizedAverageSetupTime = (double)getTotalTimeForConnectionSetup()/totalIterationsToUse;
     // Keeps the previous throughput while no transfer time has been summed, as when every sample
     // so far has failed.
     if(getTotalTimeToTransferFile() > 0){
       if(getTotalNetworkTime() != 0){
       amortizedAverageTransferThroughput = ((getTotalBytesTransferred() * BYTEFACTOR)/getTotalNetworkTime());
       }else{
        amortizedAverageTransferThroughput = ((getTotalBytesTransferred() * BYTEFACTOR)/getTotalTimeToTransferFile());
       }
     }

     // The slowest transfer sample gives the minimum throughput and the fastest gives the maximum;
     // each keeps its old value while its sample's time is zero.
     if(measurements.get(maximumTransferTimeIndex).getTimeToTransfer() > 0)
       minimumThroughput = ((measurements.get(maximumTransferTimeIndex).getBytesTransferred() * BYTEFACTOR)/measurements.get(maximumTransferTimeIndex).getTimeToTransfer());
     if(measurements.get(minimumTransferTimeIndex).getTimeToTransfer() > 0)
     maximumThroughput = ((measurements.get(minimumTransferTimeIndex).getBytesTransferred() * BYTEFACTOR)/measurements.get(minimumTransferTimeIndex).getTimeToTransfer());
   }

}
