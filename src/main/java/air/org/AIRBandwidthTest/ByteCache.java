/*
 * Holds one byte array shared between transfers: a download stores its bytes with setCache and an
 * upload later reads them back as a stream. Null and zero-length both count as empty.
 */
package air.org.AIRBandwidthTest;

import java.io.ByteArrayInputStream;

public class ByteCache {
	private byte[] BytesToUpload=null;	
	
	public boolean isCacheEmpty(){		
		return (BytesToUpload==null || BytesToUpload.length==0);
	}
	
	public void emptyCache(){
		BytesToUpload = null;
	}
	
	public synchronized void setCache(byte[] bytes){
		if (null==bytes){
			throw new IllegalArgumentException("Argument bytes may not be null.");
		}
		BytesToUpload = bytes;
	}
	
	public ByteArrayInputStream getInputStreamForCache(){
		return new ByteArrayInputStream(BytesToUpload);
	}
}
