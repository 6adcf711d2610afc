/*
 * Holds one downloadable file's name, byte size and relative path. The values are set only by the
 * constructor and are read back through getters.
 */
package air.org.AIRBandwidthTest;

public class FileAttributes {
    private String fileName = null;
    private long fileSizeInBytes = 0;
    private String relativePath = null;

    public String getFileName() {
        return fileName;
    }

    public long getFileSizeInBytes() {
        return fileSizeInBytes;
    }

    public String getRelativePath() {
        return relativePath;
    }

    /**
     * The size comes before the path in the argument order.
     */
    public FileAttributes(String fileName, long fileSizeInBytes,
        String relativeFilePath) {
        this.fileName = fileName;
        this.relativePath = relativeFilePath;
        this.fileSizeInBytes = fileSizeInBytes;
    }
}
