/*
 * Builds a fixed table of ten sample files on first use and keeps it in one lazily created shared
 * instance. Callers look files up by name, ignoring case, and pick a larger download from a
 * throughput measured with the smallest file.
 */
package air.org.AIRBandwidthTest;

/**
 * singleton - holds the list of files that can be downloaded from a corresponding TDS
 * server. "guessFileToUse" will attempt to guess what file size to use based on
 * the bandwidth measured with the sample file supplied.
 */
public class DownloadFilesList {
    private static DownloadFilesList singleton = null;
    private FileAttributes[] arrayOfFiles = null;

    public FileAttributes getMatchingFile(String fileName) {
        // Linear scan where the first name match wins; null is returned when nothing matches. A
        // null fileName throws NullPointerException because equalsIgnoreCase is called on it.
        for (int index = 0; (index < arrayOfFiles.length); index++) {
            FileAttributes file = arrayOfFiles[index];

            if (fileName.equalsIgnoreCase(file.getFileName())) {
                return file;
            }
        }

        return null;
    }

    public static DownloadFilesList getInstance() {
        // This first check takes no lock; init repeats it under the class lock, so concurrent
        // first calls still end up sharing one instance.
        if (singleton == null) {
            init();
        }

        return singleton;
    }

    //only the random350x350 sample file may be used for gauging the bandwidth;
    //the measured bandwidth then decides which larger file to transfer.
    public FileAttributes guessFileToUse(
        FileAttributes fileUsed, double bandwidthMeasured) {
        if (!fileUsed.getFileName().equalsIgnoreCase(
                        "random350x350.jpg")) {
            throw new IllegalArgumentException(
                "For estimating only the random350x350.jpg may be used for the time being.");
        } else if (bandwidthMeasured <= 500000) {
            return getMatchingFile("random500x500.jpg");
        } else if (bandwidthMeasured <= 1000000) {
            return getMatchingFile("random750x750.jpg");
        } else if (bandwidthMeasured <= 2097152) {
            return getMatchingFile("random1000x1000.jpg");
        } else if (bandwidthMeasured <= 4194304) {
            return getMatchingFile("random1500x1500.jpg");
        } else if (bandwidthMeasured <= 8388608) {
            return getMatchingFile("random2000x2000.jpg");
        } else {
            return getMatchingFile("random2500x2500.jpg");
        }
    }

    private DownloadFilesList() {
        // Entries run from smallest to largest; the second argument is the size in bytes and the
        // third the path relative to the server root that callers prepend.
        arrayOfFiles = new FileAttributes[10];
        arrayOfFiles[0] = new FileAttributes("random350x350.jpg", 240000,
                "/StaticResources/random350x350.jpg");
        arrayOfFiles[1] = new FileAttributes("random500x500.jpg", 494000,
                "/StaticResources/random500x500.jpg");
        arrayOfFiles[2] = new FileAttributes("random750x750.jpg", 1092000,
                "/StaticResources/random750x750.jpg");
        arrayOfFiles[3] = new FileAttributes("random1000x1000.jpg", 1940000,
                "/StaticResources/random1000x1000.jpg");
        arrayOfFiles[4] = new FileAttributes("random1500x1500.jpg", 4364000,
                "/StaticResources/random1500x1500.jpg");
        arrayOfFiles[5] = new FileAttributes("random2000x2000.jpg", 7723000,
                "/StaticResources/random2000x2000.jpg");
        arrayOfFiles[6] = new FileAttributes("random2500x2500.jpg", 12188000,
                "/StaticResources/random2500x2500.jpg");
        arrayOfFiles[7] = new FileAttributes("random3000x3000.jpg", 17400000,
                "/StaticResources/random3000x3000.jpg");
        arrayOfFiles[8] = new FileAttributes("random3500x3500.jpg", 23694000,
                "/StaticResources/random3500x3500.jpg");
        arrayOfFiles[9] = new FileAttributes("random4000x4000.jpg", 30885000,
                "/StaticResources/random4000x4000.jpg");
    }

    /**
     * Static synchronized, so it locks on the class object, and a caller that lost the race finds
     * singleton already set and creates nothing.
     */
    private static synchronized void init() {

        if (singleton == null) {
            singleton = new DownloadFilesList();
        }
    }
}
