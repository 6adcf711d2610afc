/*
 * Performs one timed transfer per instance over a URL connection: either a download that may fill
 * a shared ByteCache, or an upload that sends that cache's bytes back. run catches every exception
 * and keeps it, so callers read results through the getters once the work is done. setupTransfer
 * opens the connection through privileged calls, records the setup time up to getting a stream,
 * then times the byte copy done by fileTransfer. An upload fails unless an earlier download on the
 * same cache has filled it.
 */
package air.org.AIRBandwidthTest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class DownloadWorkerThread implements Runnable {
	private String connectionString = null;
	private String action;	    
	private int bufferSize = 0;
	/**
	 * The same cache object can be handed to several workers running on different threads.
	 */
	private ByteCache BytesToUpload = null;
	
	/**
	 * All three stay 0 when an exception stops the transfer before they are assigned.
	 */
	private long setUpTime = 0;
	private long transferTime = 0;
	private long bytesTransferred = 0;
	
	//exception caught while running the transfer, if any
	private Exception exception = null;
	
	/**
	 * Time spent setting up the connection, in nanoseconds.
	 */
	public long getSetUpTime(){
		return setUpTime;
	}
	
	public long getTransferTime(){
		return transferTime;
	}
	
	public long getBytesTransferred(){
		return bytesTransferred;
	}
	
	public boolean wasThereAnException(){
		return (null!=exception);
	}
	
	//returns type, message and stack trace of the caught exception,
	//or null if there was none.
	public String[] getExceptionCodeAndMessage(){
		if (!wasThereAnException()){
			return null;
		}else{
			// Slot 0 holds a fixed label rather than the exception's class name; slot 1 is null
			// when the exception had no message.
			String[] exceptionMessage = new String[3];
			exceptionMessage[0] = "Exception";
			exceptionMessage[1] = exception.getMessage();
			exceptionMessage[2] = toStringStackTrace(exception);
			
			return exceptionMessage;
		}		
	}
	
	public DownloadWorkerThread(String connectionString, String action, int bufferSize, ByteCache cache){
		this.bufferSize = bufferSize;
        this.connectionString = connectionString;
        this.action = action;  
        this.BytesToUpload = cache;
	}
	
    public void run(){
        // Nothing is rethrown, so a thread running this ends normally, and the caller has to check
        // wasThereAnException afterwards.
        try {
			setupTransfer();
		}catch (Exception exp){
			exception = exp;
		}
    }
    
    private OutputStream getOutputStreamPrivileged(final URLConnection connection)
    	throws MalformedURLException, IOException, PrivilegedActionException{

    	// doPrivileged runs the action with this code's own permissions; checked exceptions from
    	// the action come back wrapped in PrivilegedActionException.
    	return (OutputStream)
    		AccessController.doPrivileged(new PrivilegedExceptionAction() {
    			public Object run() throws MalformedURLException, IOException
    			{
    				return connection.getOutputStream();
    			}
    		});
    }
    
    private InputStream getInputStreamPrivileged(final URLConnection connection)
	throws MalformedURLException, IOException, PrivilegedActionException{

		return (InputStream)
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws MalformedURLException, IOException
				{
					return connection.getInputStream();
				}
			});
    }
    
    private URLConnection openPortPrivileged(final String connectionString) 
    	throws MalformedURLException, IOException, PrivilegedActionException{
    	
    	return (URLConnection) 
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws MalformedURLException, IOException
				{			
					URL url = new URL(connectionString);
        			return url.openConnection();
				}
			});
    }
    
     private void setupTransfer() throws IOException,
    		 PrivilegedActionException {
        	// With a bufferSize of 0 each read returns 0, so fileTransfer stops at once and
        	// reports 0 bytes.
        	byte[] readBuffer = new byte[bufferSize];        	        	
        	long startTime = System.nanoTime();
        	
        	URLConnection connection = openPortPrivileged(connectionString) ;
        	
        	OutputStream referenceOutputStream = null;
        	boolean save = false;
        	long dataTransferSize = 0;
        	
        	// Matching ignores case, and a null action matches neither branch. Any other action,
        	// such as "all", skips both branches: setUpTime stays 0 and transferTime covers only
        	// opening the connection.
        	if (NetworkActionsEnum.UPLOAD.equalsIgnoreCase(action)){
        		    // Output has to be enabled before getOutputStream is called, or the connection
        		    // refuses to give an output stream.
        		    connection.setDoOutput(true);
        		    referenceOutputStream = getOutputStreamPrivileged(connection);
        		    
        			setUpTime = System.nanoTime() - startTime;
        			startTime = System.nanoTime();	
        			
        			// The cache is checked only after the connection is open and the setup time is
        			// recorded.
        			if (BytesToUpload.isCacheEmpty()) {
        				throw new IOException("Invalid byte array specified for upload content. Invoke the download action first.");
        			}
        			
        			//upload the bytes cached by the earlier download.
        			InputStream fin = BytesToUpload.getInputStreamForCache();
        			dataTransferSize = fileTransfer(fin,referenceOutputStream,readBuffer,true);
        			// The request body is closed before the response stream is requested.
        			referenceOutputStream.close();
        			
        			//read the server's response before finishing the upload.
        			InputStream readStream = connection.getInputStream();
        			// Only one buffer's worth of the response is read, and that read counts toward
        			// transferTime.
        			readStream.read(readBuffer);
        			readStream.close();
        			fin.close();
        	}else if (NetworkActionsEnum.DOWNLOAD.equalsIgnoreCase(action)){        		
        		InputStream returnedBytes = getInputStreamPrivileged(connection);
        		
        		setUpTime = System.nanoTime() - startTime;
    			startTime = System.nanoTime();    			
    			    			
    			ByteArrayOutputStream fout = null;
    			
    			//only copy out the data while the cache is empty.
    			if (BytesToUpload.isCacheEmpty()) {
    				int sizeOfData =  connection.getContentLength();
    				// getContentLength returns -1 when the length is unknown; Math.max turns that
    				// into a starting capacity of 0, and the stream grows as needed.
    				fout = new ByteArrayOutputStream(Math.max(sizeOfData, 0));    				
        			save=true;
    			}
    			    			
				dataTransferSize = fileTransfer(returnedBytes, fout, readBuffer, save);
				returnedBytes.close();
				if (save) {
					// Replaces whatever the cache held with the bytes just downloaded.
					BytesToUpload.setCache(fout.toByteArray());					
					fout.close();
				}
        	}
        	
        	transferTime = (System.nanoTime() - startTime); 	
        	// Set only when the whole transfer succeeded.
        	bytesTransferred = dataTransferSize;
     }
     
     private long fileTransfer(InputStream inputStream, OutputStream outputStream,byte[] readBuffer, boolean save) throws IOException {

    	 long totalBytes = 0;     	 
    	 
    	 int bytesRead = inputStream.read(readBuffer);
         
    	 // Stops at end of stream (-1) and also on a read of 0. For example, 10,000 bytes read
    	 // through a 4,096-byte buffer might arrive as 4,096 + 4,096 + 1,808, for a total of
    	 // 10,000.
    	 while (bytesRead > 0) { 
            totalBytes += bytesRead;
            
            if (save) {
            	outputStream.write(readBuffer, 0, bytesRead);
            }
            
            bytesRead = inputStream.read(readBuffer);
         }

         // Only flushed when it was written to; when save is false the output stream can be null.
         if (save) {
        	 outputStream.flush();
         }
         
         return totalBytes;
     }
     
     /**
      * Renders the full printed stack trace into a string for getExceptionCodeAndMessage.
      */
     private String toStringStackTrace(Exception exp) {
 		StringWriter strnWriter = new StringWriter();
 		PrintWriter writer = new PrintWriter(strnWriter);

 		exp.printStackTrace(writer);

 		return strnWriter.toString();
 	}

}
