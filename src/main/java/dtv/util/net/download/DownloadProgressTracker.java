package dtv.util.net.download;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DownloadProgressTracker {
    
    private static final Logger LOG = LogManager.getLogger(DownloadProgressTracker.class);
    
    private final long _startTime = System.currentTimeMillis();
    private final long _firstByte;
    private long _startAt, _resumeFrom, _bytesDownloaded;
    private double _lastLoggedPercent;
    private Long _contentLength;

    public DownloadProgressTracker(long argStartAtByte) {
        // Counts bytes already present from a resumed file, so progress and completeness are
        // measured against the whole file.
        _bytesDownloaded = argStartAtByte;
        _firstByte = argStartAtByte;
        _startAt = argStartAtByte;
        _resumeFrom = argStartAtByte;
    }
    
    public void addDownloadedBytes(long argCount) {
        _bytesDownloaded += argCount;
        if(null == _contentLength) {
            // Progress is logged only after setContentLength() has been called.
            return; // We don't know our end fence-post.
        }
        long contentLength = _contentLength;
        if(contentLength == 0) {
            return;
        }
        // Content length covers only the requested range, so the bytes skipped by startAt are
        // added back to get the whole file.
        long totalBytes = contentLength + _startAt;
        if(totalBytes == 0) {
            return; // We don't know our end fence-post.
        }
        double currentPercent = ((double) _bytesDownloaded * 100) / totalBytes;
        // Logs at roughly every 10 percentage points, and at exactly 100%.
        if((currentPercent - _lastLoggedPercent) >= 10 || currentPercent == 100) {
            long millisNow = System.currentTimeMillis();

            long numberOfSecondsSinceStart = (millisNow - _startTime) / 1000;
            // Within the first second no rate can be computed, so logging is skipped;
            // _lastLoggedPercent is not updated.
            if(numberOfSecondsSinceStart == 0) {
                return;
            }

            long bytesPerSecond = (_bytesDownloaded - _firstByte) / numberOfSecondsSinceStart;
            if(bytesPerSecond == 0) {
                return;
            }

            long estimatedSecondsRemaining = (totalBytes - _bytesDownloaded) / bytesPerSecond;
            LOG.info(String.format(
                    "Current progress: %.0f%% - %d bytes/sec - %d sec remaining", currentPercent, bytesPerSecond, estimatedSecondsRemaining));
            _lastLoggedPercent = currentPercent;
        }
    }

    /**
     * If a download attempt fails, the next attempt should resume from the point that was reached, not from the
     * point at which the failed attempt started.
     *
     * @return the byte offset at which the next download attempt should resume
     */
    public long getResumeMarker() {
        return _resumeFrom;
    }

    /**
     * Check whether we got the expected data, no more or no less.
     * 
     * @return true if the downloaded byte count matches the expected file length
     */
    public boolean isComplete() {
        if(null == _contentLength) {
            throw new IllegalArgumentException("Content Length was never specified.");
        }
        return _bytesDownloaded == getFileLength();
    }

    /**
     * Remember how big the file is supposed to be, so we can draw some conclusions about what's going on.
     * 
     * @param argLength number of expected bytes in the downloaded file
     */
    public void setContentLength(long argLength) {
        _contentLength = argLength;
        LOG.info("Remote file size: " + argLength + " bytes");
    }
    
    public void setResumeMarker() {
        // Called after a failed attempt, so the next request's Range begins past the bytes already
        // written, and the next answer's content length is counted from there.
        _startAt = _resumeFrom = _bytesDownloaded;
    }
    
    /**
     * Check that what we downloaded was exactly what we expected
     * 
     * @throws IOException if we dropped or added some.
     */
    public void verifyComplete() throws IOException {
        if(null == _contentLength) {
            return; // Don't care.
        }
        if(_bytesDownloaded != getFileLength()) {
            throw LOG.throwing(new IOException(
                    "The download terminated after " + _bytesDownloaded + ", but we expected " + getFileLength()));
        }
    }

    private long getFileLength() {
        // Expected final count of _bytesDownloaded: the resumed offset plus the server-reported
        // length.
        return _contentLength + _startAt;
    }
    
}
