/*
 * Action names that DownloadWorkerThread matches while ignoring case.
 */
package air.org.AIRBandwidthTest;

public class NetworkActionsEnum {
	public static String UPLOAD = "upload";
	public static String DOWNLOAD = "download";
	public static String ALL = "all";
}
