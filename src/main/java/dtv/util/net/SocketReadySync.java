package dtv.util.net;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Socket's ready/done notification.  This class provides a means of obtaining
 * the event having being registered and allowing the blocking calls using this
 * class to specify it timeout, and whether it returns the object or null on
 * timeout.
 *
 */
public class SocketReadySync
implements HandshakeCompletedListener, Callable<HandshakeCompletedEvent> {
    /**
     * logger
     */
    private static final Logger logger_ = LogManager.getLogger(SocketReadySync.class);

    /**
     * @param argSSLSocket socket to get messages from
     * @param argTimeout
     * @param argTimeUnit
     */
    public SocketReadySync(SSLSocket argSSLSocket, long argTimeout, TimeUnit argTimeUnit) {
        socket_ = argSSLSocket;
        timeout_ = argTimeout;
        timeUnit_ = argTimeUnit;
        // Registers in the constructor, so an instance must be built before startHandshake is
        // called.
        socket_.addHandshakeCompletedListener(this);
    }//- end of SocketReadySync(). --------------------------------------

    /**
     * Await the call back.
     * @return the handshake completion event object, or null for timeout.
     * @throws InterruptedException
     */
    @Override
    public HandshakeCompletedEvent call()
    throws InterruptedException {
        // The await result is ignored. On timeout event_ is still null, and that null is returned.
        latch_.await(timeout_, timeUnit_);
        return event_;
    }//- end of call(). -------------------------------------------------

    /**
     * handshake completed success!!!
     * decrement latch
     * @param argEvent
     */
    @Override
    public void handshakeCompleted(HandshakeCompletedEvent argEvent) {
        // Logged at info on every completion.
        logger_.info("handshaking completed:" + argEvent);
        // Stored before countDown so the thread released by the latch sees it. A later handshake
        // overwrites event_, but the latch releases only once.
        event_ = argEvent;
        latch_.countDown();
    }//- end of handshakeCompleted(). -----------------------------------

    private final SSLSocket socket_;
    private final long timeout_;
    private final TimeUnit timeUnit_;
    private final CountDownLatch latch_ = new CountDownLatch(1);
    private HandshakeCompletedEvent event_;
}
