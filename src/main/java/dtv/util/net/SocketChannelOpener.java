package dtv.util.net;

import dtv.util.CompositeObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class used for opening a socket channel where the timeout performs
 * as it is expected.  That is, the open() throws an IOException after
 * the specified timeout if no channel available.
 *
 */
public class SocketChannelOpener
implements Callable<ByteChannel> {
    /**
     * logger
     */
    private static final Logger logger_ = LogManager.getLogger(SocketChannelOpener.class);

    /**
     * default timeout used when a specific timeout is not spcified.
     */
    public static final int DEFAULT_TIMEOUT = 5000;

    /**
     * normal, non SSL socket.
     */
    public static final int SOCKET_TYPE_NORMAL = 0;

    /**
     * authentication SSL socket.
     */
    public static final int SOCKET_TYPE_SSL = 1;

    /**
     * non-authentication SSL socket.
     */
    private static final int SOCKET_TYPE_NO_AUTH = 2;

    /**
     * combines SOCKET_TYPE_SSL and SOCKET_TYPE_NO_AUTH.
     */
    public static final int SOCKET_TYPE_SSL_NO_AUTH = SOCKET_TYPE_NO_AUTH + SOCKET_TYPE_SSL;

    /**
     * Index used for naming threads.
     */
    private static int threadIndex_ = 0;

    /**
     * construct instance.
     */
    public SocketChannelOpener() {
    }

    /**
     * Constructor which expects pre-configured socket type and timeout.
     *
     * @param argHostString such as http://tcp://192.168.1.1:1234;timeout=6000
     */
    public SocketChannelOpener(String argHostString) {
        // Host and port are set before the parameters, and "timeout" goes through
        // setTimeoutMillis.
        HostDescriptor hd = new HostDescriptor(argHostString);
        setHostNameOrAddr(hd.getHostNameOrAddr());
        setPort(hd.getPort());
        Collection<CompositeObject.TwoPiece<String, String>> parameters = hd.getParameters();
        for (CompositeObject.TwoPiece<String, String> entry : parameters) {
            setParam(entry.a(), entry.b());
        }
        String commType = hd.getCommType();
        // An auth=false parameter has already set the NO_AUTH bit (2). Adding SSL (1) gives 3,
        // SOCKET_TYPE_SSL_NO_AUTH. With "tcp", a type of 2 is still not secure and the bit is
        // unused.
        if ("ssl".equalsIgnoreCase(commType)) {
            setSecure(true);
        }
        else if (!"socket".equalsIgnoreCase(commType) && !"tcp".equalsIgnoreCase(commType)) {
            // Any other comm type falls back to a plain socket.
            logger_.warn("unexpected comm type '" + commType + "'... using default 'tcp'");
        }

    }

    /**
     * Constructor which expects pre-configured socket params.
     *
     * @param argHostNameOrAddr
     * @param argPort
     */
    public SocketChannelOpener(String argHostNameOrAddr, int argPort) {
        this.setHostNameOrAddr(argHostNameOrAddr);
        this.setPort(argPort);
    }

    /**
     * Invoke open() in a separate thread.  If the specified timeout
     * period expires, then IOException is thrown.
     * @return
     * @throws java.io.IOException
     */
    @Override
    public ByteChannel call()
    throws IOException {
        // Single use. Setters also refuse changes from here on.
        if (opening_) {
            throw new IllegalStateException("unable to open more than once");
        }
        opening_ = true;
        Thread t = this.makeThread();
        t.start();
        try {
            // Waits at most timeoutMillis_. Thread.join treats 0 as wait forever and throws
            // IllegalArgumentException for a negative value.
            t.join(this.timeoutMillis_);
        }
        catch (InterruptedException ex) {
            // Passes the interrupt on to the opener thread and restores the caller's flag, then
            // falls through to the checks below.
            t.interrupt();
            Thread.currentThread().interrupt();
        }
        // An open failure takes precedence over the timeout report.
        if (this.socketError_ != null) {
            throw new IOException(this.socketError_);
        }
        if (byteChannel_ == null) {
            // Tells the worker, if it finishes later, to close and discard what it opened.
            this.hasTimedOut_ = true;
            throw new IOException("Socket connection timed out: "
                + this.hostNameOrAddr_ + ":" + this.port_);
        }
        return this.byteChannel_;
    }//- end of call(). ---------------------------------------------

    /**
     * get the assigned host name or address
     * @return
     */
    public String getHostNameOrAddr() {
        return this.hostNameOrAddr_;
    }//- end of getHostNameOrAddr(). --------------------------------

    /**
     * Get the assigned port number to connect to.
     *
     * @return
     */
    public int getPort() {
        return this.port_;
    }//- end of getPort(). ------------------------------------------

    /**
     * get the specific socket type
     *
     * @return the socket type use by the client
     */
    public int getSocketType() {
        return this.socketType_;
    }

    /**
     * get the timeout in millisecs.
     * @return
     */
    public int getTimeoutMillis() {
        return this.timeoutMillis_;
    }//- end of getTimeoutMillis(). ---------------------------------

    /**
     * determine if blocking socket channel is used
     * @return
     */
    public boolean isBlocking() {
        return this.blocking_;
    }//- end of isBlocking(). ---------------------------------------

    /**
     * determine if secure socket is used.
     * @return
     */
    public boolean isSecure() {
        // Tests only bit 1, so types 1 and 3 are secure and type 2 is not.
        return (this.socketType_ & SOCKET_TYPE_SSL) == SOCKET_TYPE_SSL;
    }

    /**
     * Requests to open a socket for communicating with host w/ ports.
     * Throws an IOException (socket timeout) if not complete within the
     * specified timeout thereby preventing the thread from blocking,
     * i.e. unlimited.  This is done by empoying a open thread and
     * waiting on the thread execution (join) for the number of
     * millis.
     */
    public ByteChannel openChannel()
    throws IOException {
        return this.call();
    }

    /**
     * set to blocking/nonblocking for resulting channel
     * @param argBlocking
     */
    public void setBlocking(boolean argBlocking) {
        if (opening_) {
            throw new IllegalStateException("cannot change blocking after calling open()");
        }
        blocking_ = argBlocking;
    }

    /**
     * set the host name or address
     * @param argHostNameOrAddr
     */
    public void setHostNameOrAddr(String argHostNameOrAddr) {
        if (opening_) {
            throw new IllegalStateException("cannot change address after calling open()");
        }
        hostNameOrAddr_ = argHostNameOrAddr;
    }

    /**
     * set the port number
     * @param argPort
     */
    public void setPort(int argPort) {
        if (opening_) {
            throw new IllegalStateException("cannot change port after calling open()");
        }
        port_ = argPort;
    }

    /**
     * set or clear the SSL bit of the socket type
     *
     * @param argSecure
     */
    public void setSecure(boolean argSecure) {
        if (opening_) {
            throw new IllegalStateException("cannot change secure after calling open()");
        }
        if (argSecure) {
            socketType_ |= SOCKET_TYPE_SSL;
        }
        else {
            socketType_ &= ~SOCKET_TYPE_SSL;
        }
    }

    /**
     * set the specific socket type
     *
     * @param argSocketType
     */
    public void setSocketType(int argSocketType) {
        // Replaces every bit, including a NO_AUTH bit set by the "auth" parameter.
        this.socketType_ = argSocketType;
    }

    /**
     * set the timeout in millisecs
     * @param argTimeoutMillis
     */
    public void setTimeoutMillis(int argTimeoutMillis) {
        if (opening_) {
            throw new IllegalStateException("cannot change timeout after calling open()");
        }
        timeoutMillis_ = argTimeoutMillis;
    }

    /**
     * get an SSLSocket channel
     * @return
     * @throws java.io.IOException
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    private ByteChannel getSecureSocketChannel()
    throws IOException, KeyManagementException, NoSuchAlgorithmException {
        SSLSocketFactory sslFactory = this.getSSLSocketFactory();
        // Connecting here is not bounded by this class; only call()'s join limits how long the
        // caller waits.
        SSLSocket sslSocket = (SSLSocket)sslFactory.createSocket(this.hostNameOrAddr_,
            this.port_);
        // Registers the listener before startHandshake so the completion event cannot be missed.
        SocketReadySync sync = new SocketReadySync(sslSocket, this.timeoutMillis_,
            TimeUnit.MILLISECONDS);
        try {
            sslSocket.startHandshake();
        }
        catch (IOException ex) {
            // Closed here because the socket never reaches a caller on this path.
            sslSocket.close();
            throw ex;
        }
        if (this.blocking_) {
            try {
                // Waits up to timeoutMillis_ for the completion callback. The result is ignored,
                // so a timeout here is not an error.
                sync.call();
            }
            catch (InterruptedException ex) {
                sslSocket.close();
                throw new IOException(ex);
            }
            return new NonBlockingSocketChannel(sslSocket, true);
        }
        return new NonBlockingSocketChannel(sslSocket);
    }//- end of getSecureSocketChannel(). ---------------------------

    /**
     * get a normal SocketChannel
     * @return
     * @throws java.io.IOException
     */
    private ByteChannel getSocketChannel()
    throws IOException {
        SocketAddress addr = new InetSocketAddress(this.hostNameOrAddr_, this.port_);
        SocketChannel sc = SocketChannel.open(addr);
        sc.configureBlocking(this.blocking_);
        return sc;
    }//- end of getSocketChannel(). ---------------------------------

    /**
     * get the appropriate SSLSocketFactory type based on socket type
     * @return
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private SSLSocketFactory getSSLSocketFactory()
    throws NoSuchAlgorithmException, KeyManagementException {
        // With NO_AUTH set, the context uses no key managers and a TrustAnyTrustManager. Otherwise
        // the JVM's default SSL factory is used.
        if ((this.socketType_ & SOCKET_TYPE_NO_AUTH) == SOCKET_TYPE_NO_AUTH) {
            // Create SSL context instance
            SSLContext sc = SSLContext.getInstance("SSL");

            // Create key manager[] and trust manager[]
            KeyManager[] kmgrs = null;
            TrustManager[] tmgrs = {new TrustAnyTrustManager()};

            // Initialize SSL context
            sc.init(kmgrs, tmgrs, new SecureRandom());
            return sc.getSocketFactory();
        }
        return (SSLSocketFactory)SSLSocketFactory.getDefault();
    }//- end of getSSLSocketFactory(). -----------------------------

    /**
     * create a thread to open a ByteChannel instance
     *
     * @return
     */
    private Thread makeThread() {
        // The name counter is shared by all instances. Daemon, so an open that hangs does not keep
        // the JVM alive.
        Thread t = new Thread(this.worker_, "SocketChannelOpenerThread-" + ++threadIndex_);
        t.setDaemon(true);
        return t;
    }//- end of makeThread(). ---------------------------------------

    /**
     * set parameters for custom options
     *
     * @param argName
     * @param argValue
     */
    private void setParam(String argName, String argValue) {
        try {
            // Names match case-insensitively.
            if ("timeout".equalsIgnoreCase(argName)) {
                this.setTimeoutMillis(Integer.parseInt(argValue));
            }
            else if ("auth".equalsIgnoreCase(argName)) {
                // Boolean.valueOf is true only for "true" in any case, so "auth=no" or "auth=0"
                // sets NO_AUTH. "auth=true" never clears a bit that is already set.
                if (!Boolean.valueOf(argValue)) {
                    socketType_ |= SOCKET_TYPE_NO_AUTH;
                }
            }
            else {
                logger_.warn("unexpected param " + argName + "=" + argValue);
            }
        }
        catch (Exception ex) {
            // A bad timeout value is logged, and the 5000 ms default (or the earlier value) stays.
            logger_.error("CAUGHT EXCEPTION settting parameter " + argName + "=" + argValue, ex);
        }
    }//- end of setParam(). -----------------------------------------

    private boolean opening_;
    private boolean hasTimedOut_;
    private String hostNameOrAddr_ = null;
    private int port_ = -1;
    private int timeoutMillis_ = DEFAULT_TIMEOUT;
    private boolean blocking_ = false;
    private ByteChannel byteChannel_;
    private Throwable socketError_;
    private int socketType_ = SOCKET_TYPE_NORMAL;
    private final Runnable worker_ = new Runnable() {
        @Override
        public void run() {
            try {
                if (isSecure()) {
                    byteChannel_ = getSecureSocketChannel();
                }
                else {
                    byteChannel_ = getSocketChannel();
                }
            }
            catch (Throwable ex) {
                socketError_ = ex;
            }
            // The caller gave up before this finished, so the late result is closed and discarded.
            // If the open failed, the channel is null and the resulting NullPointerException is
            // caught below.
            if (hasTimedOut_) {
                try {
                    byteChannel_.close();
                }
                catch (Exception e) {
                    // intentially ignored
                }
                byteChannel_ = null;
                socketError_ = null;
            }
        }//- end of run(). -------------------------------------------
    };

}
