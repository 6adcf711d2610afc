package air.org.AIRBandwidthTest;

import java.applet.Applet;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

import netscape.javascript.JSObject;

/**
 * Runs the download and upload speed tests on behalf of the page and reports results back through
 * the page's tdsFireEvent JavaScript function.
 */
public class NetworkApplet extends Applet {
	private Random randomGenerator = new Random();
	private String applicationPath;
	 
	/**
	 * Sent to the server as the bs parameter and used as each worker's read buffer size.
	 */
	private int packetSize = 4*1024;
	private boolean inDebugMode = true;
	/**
	 * Number of parallel workers per action. 0 yields measurements with no entries, and a negative
	 * value throws NegativeArraySizeException when the arrays are created.
	 */
	public int totalNumberOfSimultaneousConnections = 2;
	/**
	 * One cache shared by every worker: a download fills it and an upload sends it.
	 */
	ByteCache BytesToUpload = new ByteCache();	
    
	private Thread currentlyRunning = null;	
	private NetworkTime[] lastSetOfMeasurements = null;
	public void setCurrentlySavedBufferToEmpty(){
		BytesToUpload.emptyCache();
	}
	
	public void setTotalNumberOfSimultaneousConnections(int connections){
		this.totalNumberOfSimultaneousConnections = connections; 
	}
	
	public int getTotalNumberOfSimultaneousConnections(){
		return totalNumberOfSimultaneousConnections;
	}
	
	public void setDebugMode(boolean mode){
		this.inDebugMode = mode;
	}
	
	public boolean getDebugMode(){
		return this.inDebugMode;
	}
	
	//in Bytes
	public int getPacketSize(){
		return packetSize;
	}
	
	public void setPacketSize(int packetSize){
		this.packetSize = packetSize;
	}
	
	public void setApplicationPath(String applicationPath){
		this.applicationPath = applicationPath;
	}
	
	public String getApplicationPath(){
		return applicationPath;
	}
	
	public void init(){		
	}
	
	public void start(){
		// The page learns the applet is ready whenever start runs, which may happen more than
		// once.
		fireEvent("BandwidthTestAppletInited","NA");
	}
	
	public void stop(){
		
	}
	
	public void destroy(){
		
	}
	
	/**
	 * Runs one transfer synchronously, then the configured number of
	 * simultaneous transfers on separate threads, and measures them.
	 * @param action - download or upload
	 * @param transactionId
	 * @param URL - the URL the transfer is made against
	 * @param testRun
	 * @return the measurements of the simultaneous transfers, or null if the
	 * first transfer failed.
	 */
	public NetworkTime networkAction(String action, int transactionId, String URL, boolean testRun){
		StringBuffer strnBuffer = new StringBuffer("");
		
		// Any other unknown action passes through, and its workers transfer nothing.
		if (NetworkActionsEnum.ALL.equals(action)){
			throw new IllegalArgumentException("Invoke this method with only download or upload parameters.");			
		}
		
		// A download clears the cache so the first, synchronous download refills it. An upload
		// keeps the cache so it sends what the last download saved.
		if (NetworkActionsEnum.DOWNLOAD.equals(action)){
			setCurrentlySavedBufferToEmpty();
		}
						
		// The time plus a random long makes every request URL distinct, so a cached response
		// cannot answer it.
		String randomString = "" + System.nanoTime() + randomGenerator.nextLong();
		String connectionString = URL + "?a=" + action + "&bs=" + this.getPacketSize() +
			"&rand=" + randomString;
	
		log(action + " : " + connectionString, false);
		
		DownloadWorkerThread networkActionWorker = new DownloadWorkerThread(connectionString,action, this.getPacketSize(), this.BytesToUpload);
		// run is called directly, on this thread. On a download this fills the cache, so the
		// parallel workers that follow see it non-empty and skip saving. Its byte count becomes
		// the per-iteration size.
		networkActionWorker.run();		
		
		if (networkActionWorker.wasThereAnException()){
			String[] exceptionMessage = networkActionWorker.getExceptionCodeAndMessage();
			strnBuffer.append("Exception setting up upload cache.\n");
			strnBuffer.append(exceptionMessage[0] + "\n");
			strnBuffer.append(exceptionMessage[1] + "\n");
			strnBuffer.append(exceptionMessage[2] + "\n");
			log(strnBuffer.toString(), false);
			
			return null;
		}
		
				
		long perIterationTransferSize = networkActionWorker.getBytesTransferred();
		NetworkTime measurements = new NetworkTime(action,transactionId,perIterationTransferSize,true);
		
		Thread[] networkActionWorkerThreads = new Thread[this.getTotalNumberOfSimultaneousConnections()];
		DownloadWorkerThread[] networkDownloadWorkers = new DownloadWorkerThread[this.getTotalNumberOfSimultaneousConnections()];		

		// Timing starts before URLs are built and threads are created, so the total includes that
		// overhead.
		long startTime = System.nanoTime();
		
		for (int index=0; (index < networkActionWorkerThreads.length); ++index){
			randomString = "" + System.nanoTime() + randomGenerator.nextLong();
			connectionString = URL + "?a=" + action + "&bs=" + this.getPacketSize() +
				"&rand=" + randomString;			
			DownloadWorkerThread worker = new DownloadWorkerThread(connectionString,action,this.getPacketSize(), this.BytesToUpload);
			networkDownloadWorkers[index] = worker;
			
			networkActionWorkerThreads[index] = new Thread(worker);
			networkActionWorkerThreads[index].start();									
		}
		
		
		for (int index=0; (index < networkActionWorkerThreads.length); ++index){
			try {
				networkActionWorkerThreads[index].join();
			}catch (InterruptedException exp){
				//log it and keep waiting on the other threads
				log(this.toStringStackTrace(exp), false);							
			}
		}
		
		long endTime = System.nanoTime();
		
		//Total time including starting and joining the threads
		measurements.setTotalNetworkTime(endTime - startTime);	
		
		DownloadWorkerThread worker;
		for (int index=0; (index < networkDownloadWorkers.length); ++index){
			worker = networkDownloadWorkers[index];
			measurements.addNewTimeMeasurement(worker.getTransferTime(), 
							   				   worker.getSetUpTime(), 
							   				   worker.getBytesTransferred(), 
							   				   worker.wasThereAnException());
		}
		
		if (this.inDebugMode){
			log(strnBuffer.toString(), false);
			log(measurements.toString(), false);
		}
		
		return measurements;
	}
	
	/**
	 * Call this each time you want to run a full set of tests.
	 * This is a synchronous call.
	 * @param transactionId
	 * @param uploadURL - can be null, then the application path's Diagnostics.axd handler is used.
	 * @param downloadRootPath - can be null, then the application path is used.
	 * @return the download and upload measurements; an entry is null when that
	 * transfer failed, and the page is told a throughput of 0 for it.
 	 */
	public NetworkTime[] runSpeedTests(int transactionId,String uploadURL, String downloadRootPath){		
		// If the application path is also null, string concatenation produces
		// "null/Pages/API/Diagnostics.axd".
		if (null == uploadURL){
			uploadURL = getApplicationPath() + "/Pages/API/Diagnostics.axd";
		}
		
		if (null == downloadRootPath){
			downloadRootPath = getApplicationPath();
		}
		
		//start fresh everytime.
		this.setCurrentlySavedBufferToEmpty();
		
		// It must be random350x350.jpg, because guessFileToUse throws for any other sample file.
		FileAttributes sampleFileToUseForDownload = DownloadFilesList.getInstance().getMatchingFile("random350x350.jpg");			
		String testDownloadURL  = downloadRootPath +  sampleFileToUseForDownload.getRelativePath();
		NetworkTime downloadMeasurements = this.networkAction(NetworkActionsEnum.DOWNLOAD, transactionId, testDownloadURL, true);
				
		//a failed sample download measured nothing, so the smallest larger file is used.
		FileAttributes fileToUseForDownload = 
				DownloadFilesList.getInstance().guessFileToUse(sampleFileToUseForDownload, 
						(null == downloadMeasurements) ? 0 : downloadMeasurements.getAmortizedAverageTransferThroughput());

		//reset it before continuing
		this.setCurrentlySavedBufferToEmpty();
		
		NetworkTime[] measurements = new NetworkTime[2];
		String downloadURL  = downloadRootPath +  fileToUseForDownload.getRelativePath();
				
		// Download must run before upload, because the upload sends the bytes this download
		// caches. If this download fails, the cache stays empty and the upload's first worker
		// throws, so measurements[1] is null.
		measurements[0] = this.networkAction(NetworkActionsEnum.DOWNLOAD, transactionId, downloadURL, false);
		measurements[1] = this.networkAction(NetworkActionsEnum.UPLOAD, transactionId, uploadURL, false);
		
		// Stored even when one or both entries are null.
		this.lastSetOfMeasurements = measurements;
		
		double[] averageThroughputs = new double[2];
		averageThroughputs[0] = (null == measurements[0]) ? 0 : measurements[0].getAmortizedAverageTransferThroughput();
		averageThroughputs[1] = (null == measurements[1]) ? 0 : measurements[1].getAmortizedAverageTransferThroughput();
		
		// Index 0 is the download and index 1 the upload; 0 stands for a failed transfer.
		fireEvent("AppletSpeedTestMeasurementsReady",averageThroughputs);
		
		return measurements;
	}
	
	public NetworkTime[] getLastSetOfFullMeasurements(){
		return lastSetOfMeasurements;
	}
	
	/**
	 * Called by the asynchronous runnable when it finishes.
	 */
	public void cleanAsynchronousNetworkAction(){
		currentlyRunning = null;
	}
	
	/**
	 * 
	 * @param transactionId
	 * @param applicationRootPath
	 * @return - true if a new run of the speed tests was started, false if
	 * another one is still running.
	 */
	public boolean asynchronousNetworkAction(int transactionId, String applicationRootPath){
		// Refuses to start a second run while the previous thread is still alive.
		if ((null != currentlyRunning) && (currentlyRunning.isAlive())){
			return false;
		}
		
		// Set before the thread starts, so runSpeedTests, called with null paths, builds its URLs
		// from it.
		setApplicationPath(applicationRootPath);
		
		currentlyRunning = new Thread(new AsynchronousRunnable(transactionId));
		currentlyRunning.start();
		
		return true;
	}
	
	protected void log(String message, boolean relevantToAppletOnly){
		System.out.println(message);
	}
	
	protected String toStringStackTrace(Exception exp) {
		StringWriter strnWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(strnWriter);

		exp.printStackTrace(writer);

		return strnWriter.toString();
	}

	private class AsynchronousRunnable implements Runnable {
		private int transactionId = -1;
		
		public AsynchronousRunnable(int transactionId){
			this.transactionId = transactionId;
		}
		
		public void run(){
			NetworkApplet.this.runSpeedTests(transactionId,null,null);
			NetworkApplet.this.cleanAsynchronousNetworkAction();
		}
	}	
	
	/**
	 * Returns null when the window cannot be obtained; fireEvent then only logs that.
	 */
	private synchronized JSObject getBrowserHandle(){
		JSObject currentBrowserHandle = null;
		
		try{
			currentBrowserHandle = JSObject.getWindow(this);			
		}catch (Exception e){			
			e.printStackTrace();
		}

		return currentBrowserHandle;
	}
	
	//escapes text placed inside a single-quoted JavaScript string literal
	private static String escapeForJavaScript(Object text){
		return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Builds tdsFireEvent('BandwidthTestApplet', 'event', '<event>' , <data>);. data must not be
	 * null, because its toString is called before the try.
	 */
	public synchronized void fireEvent(String event, Object data){
		JSObject myBrowser = getBrowserHandle();
		
		log("invoking : " + event + " ; "  + data.toString(), true);
		
		if (myBrowser != null) {
			//builds the JavaScript call as a string and evaluates it in the page.
			
			try {
				StringBuffer fireEventEval = new StringBuffer();
				fireEventEval.append("tdsFireEvent('");				
				fireEventEval.append("BandwidthTestApplet");
				fireEventEval.append("', 'event', '");
				fireEventEval.append(escapeForJavaScript(event));
				fireEventEval.append("' ");
				
				if (data instanceof String) {
					fireEventEval.append(", '");
					fireEventEval.append(escapeForJavaScript(data));	
					fireEventEval.append("'");
				}else if (data instanceof double[]) {
					fireEventEval.append(", [");
					double[] arrayObject = (double[])data;
					
					for (int index=0; (index < arrayObject.length);++index){
						if (index != 0){
							fireEventEval.append(", ");
						}
						
						// Each number is quoted, so {1.5, 0} becomes [ '1.5', '0.0' ].
						fireEventEval.append("'" + Double.toString(arrayObject[index]) + "'");
					}					
					fireEventEval.append(" ]");
				}else{
					// Other types are inserted as their toString text without quoting or escaping,
					// so that text must already be valid JavaScript.
					fireEventEval.append("," + data);					
				}
				
				fireEventEval.append(");");
				
				// A failing eval is logged and never propagates to the caller.
				myBrowser.eval(fireEventEval.toString());			
			}catch (Exception e){
				this.log(this.toStringStackTrace(e),true);				
			}
		}else{
			this.log("Could not get handle to the browser object", true);
		}
	}
}
