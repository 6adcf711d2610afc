/*
 * Applet that on init runs a download test. Each iteration opens a raw TCP socket to the
 * configured host and port, writes the stored HTTP request, reads the response until end of
 * stream, and times connection setup and transfer with System.nanoTime. All iterations feed one
 * NetworkTime, which is then passed to the page's JavaScript function measurementObject and logged
 * to standard error. The upload action only connects and transfers nothing.
 */
package air.org.AIRBandwidthTest;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;

import netscape.javascript.JSObject;

public class TransportLayerBandwidthTester extends Applet {

   public final String UPLOAD = "upload";
   public final String DOWNLOAD = "download";
   public int TOTAL_ITERATIONS = 5;
   
   private String serverIP = "bandwidth.example";
   private int port = 80;
   private String getCommand = "GET /test/speedtest/random4000x4000.jpg?a=download&bs=4096 HTTP/1.0\r\nHost: bandwidth.example\r\n\r\n";
   private int bufferSize = 4096;
   private boolean DEBUG = true;
   
   
   public void setDebug(boolean debug){
      DEBUG = debug;
   }
   
   public boolean getDebug(){
      return DEBUG;
   }
   
   public void setBufferSize(int bufferSize){
     this.bufferSize = bufferSize;
   }

   public int getBufferSize(){
     return bufferSize;
   }

   public void setPort(int portNo){
     port = portNo;
   }

   public int getPort(){ return port; }


   public void setGetcommand(String command)
   {
      // A newline is appended to whatever is passed, so the caller supplies the rest of the
      // request terminator.
      getCommand = command + "\n";
   }

   public String getGetCommand(){ return getCommand; }

   public void setServerIP(String serverIP){
     this.serverIP = serverIP;
   }

   public String getServerIP(){
     return serverIP;
   }

   /**
    * Allocated only in init, so networkAction depends on init having run first.
    */
   private byte[] buffer = null;

   public void init(){
      setBufferSize(64000);
      buffer = new byte[getBufferSize()];
      setDebug(true);
      networkAction(DOWNLOAD,1);
   }

   public NetworkTime networkAction(String action, int transactionId){
      // An expected size of -1 with the check off lets iterations read differing byte counts.
      NetworkTime measurements = new NetworkTime(action,transactionId, -1,
      false);
      // Failed iterations undo their increment below, so the loop runs until TOTAL_ITERATIONS
      // successes or until the exception total reaches TOTAL_ITERATIONS; with 5, three failures
      // and five successes make eight passes.
      for(int iteration = 0; (iteration < TOTAL_ITERATIONS && 
         measurements.getTotalNumberOfExceptions() != TOTAL_ITERATIONS);
         iteration++) {
       
      
         long setUpTime = 0;
         long transferTime = 0;
         long bytesTransferred = 0;
         boolean wasThereAnException = false;
         Socket socket = null;
         try{

         long startTime = System.nanoTime();
          socket = createSocket(action,getServerIP(),getPort());
         // Setup time also covers writing the request, which createSocket does before it returns.
         setUpTime = System.nanoTime() - startTime;
         startTime = System.nanoTime();
         if(UPLOAD.equalsIgnoreCase(action)){
         } else if(DOWNLOAD.equalsIgnoreCase(action)){
            bytesTransferred = doDownload(socket,buffer); 
         }
         transferTime = System.nanoTime() - startTime;
        }catch(Exception exp){
            iteration--;
            wasThereAnException = true;
            log(toStringStackTrace(exp),false);
        }finally{
            try{
              if(socket != null)
              socket.close();
            }catch(Exception nexp){
                log("Exception while closing: " + toStringStackTrace(nexp), false);
            }
        }

       // Failed iterations are still recorded, flagged so that NetworkTime stores zeros for them.
       measurements.addNewTimeMeasurement(transferTime,
       setUpTime, bytesTransferred, wasThereAnException);
      }
   
      try{
        if(getDebug())
        {
          log("Invoking JS\n", true);
        }
         invokeJS(measurements, "measurementObject");
      }catch(Exception exp){
         String message = "Exception while invoking JS: " + exp.toString() +
         ".\n" + toStringStackTrace(exp) + "\n" ;
        log(message,true);
      }

      log(measurements.toString(), false);
      return measurements;
   }


  private Socket createSocket(String action, String serverIP, int port)
  throws IOException {

    log("Opening connection to " + serverIP + " at port " + port, true);
    Socket socket = new Socket(serverIP, port);
    try{
      // A read that waits longer than one second throws, and networkAction records that as a
      // failed iteration.
      socket.setSoTimeout(1000);
      socket.setReuseAddress(true);
      OutputStream socketOutputStream = socket.getOutputStream();
      if(DOWNLOAD.equals(action)){
          byte[] getStringBytes = getGetCommand().getBytes();
          socketOutputStream.write(getStringBytes);
      }else if(UPLOAD.equals(action)){

      }
    }catch(IOException exp){
      // The caller never gets this socket, so it cannot close it.
      socket.close();
      throw exp;
    }
    log("Connection successfully opened.",true);
    return socket;
  }

  /**
   * Counts every byte of the raw response, HTTP headers included, reusing the one buffer; the loop
   * ends when the server closes the stream.
   */
  private int doDownload(Socket socket, byte[] buffer) throws IOException 
  {

    InputStream socketInputStream = socket.getInputStream();
    int totalBytesRead = 0;
    int numberOfBytesRead = socketInputStream.read(buffer);
    
    while(numberOfBytesRead != -1)
    {
     totalBytesRead += numberOfBytesRead;
     numberOfBytesRead = socketInputStream.read(buffer);
    }

    return totalBytesRead;
  }

    private String toStringStackTrace(Exception exp){
        StringWriter strnWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(strnWriter);
        exp.printStackTrace(writer);
        return strnWriter.toString();
    }

    private void invokeJS(NetworkTime measurements, String status){
        JSObject window = JSObject.getWindow(this);
        // Calls the page function named by status with the NetworkTime as its argument.
        window.call(status, measurements);
    }

    /**
     * Messages with the flag set print only while DEBUG is true; all others always print.
     */
    protected void log(String message, boolean printOnlyIfInDebugMode){
      if(printOnlyIfInDebugMode){
        if(DEBUG){
          System.err.println(message);
        }
      }else{
        System.err.println(message);
      }
    }
}
