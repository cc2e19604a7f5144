package dtv.util.net;

import dtv.util.ApplicationMode;
import dtv.util.XmlUtils;
import dtv.util.crypto.EncString;
import dtv.util.net.soap.SoapCommunicator;
import dtv.util.net.soap.SoapEnvelope;
import dtv.util.password.IPasswordHolder;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.transform.TransformerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * SoapRequest encapsulates a SOAP msg to be sent and receiving the response.
 */
public class SoapRequest
implements Callable<String> {
    /**
     * logger
     */
    private static final Logger LOG = LogManager.getLogger(SoapRequest.class);

    /**
     * Thread index.
     */
    private static final AtomicInteger THREAD_INDEX = new AtomicInteger(0);

    /**
     * makeRequest factory method
     *
     * @param argSoapXml
     * @param argHostString
     * @return
     * @throws IOException
     * @throws SAXException
     */
    public static SoapRequest makeRequest(String argSoapXml, String argHostString)
    throws IOException, SAXException {
        String[] parts = argHostString.split(";", 2);
        URL url = new URL(parts[0]);
        // Parameters are applied after construction because they only adjust timeouts on the built
        // instance.
        SoapRequest request = makeRequest(argSoapXml, url);
        if (parts.length > 1) {
            request.setParameters(parts[1]);
        }
        return request;
    }

    /**
     * makeRequest factory method
     *
     * @param argSoapXml
     * @param argHostString
     * @param argUrn ignored
     * @throws IOException
     * @throws SAXException
     * @deprecated use {@link #makeRequest(String, String) }
     */
    @Deprecated
    public static SoapRequest makeRequest(
        String argSoapXml,
        String argHostString,
        String argUrn)
    throws IOException, SAXException {
        return makeRequest(argSoapXml, argHostString);
    }

    /**
     * makeRequest factory method
     *
     * @param argSoapXml
     * @param argUrl
     * @return
     * @throws IOException
     * @throws SAXException
     */
    public static SoapRequest makeRequest(String argSoapXml, URL argUrl)
    throws IOException, SAXException {
        SoapEnvelope env = SoapEnvelope.createEnvelope(argSoapXml);
        return new SoapRequest(env, argUrl, null);
    }

    /**
     * makeRequest factory method
     *
     * @param argSoapXml
     * @param argUrl
     * @param argUrn ignored
     * @return
     * @throws IOException
     * @throws SAXException
     * @deprecated use {@link #makeRequest(String, URL) }
     */
    @Deprecated
    public static SoapRequest makeRequest(
        String argSoapXml,
        URL argUrl,
        String argUrn)
    throws IOException, SAXException {
        return makeRequest(argSoapXml, argUrl);
    }

    protected SoapRequest(SoapEnvelope argEnvelope, URL argUrl) {
        _envelope = argEnvelope;
        _url = argUrl;
    }

    /**
     * @param argUrn ignored
     * @deprecated use {@link #SoapRequest(SoapEnvelope, URL) }
     */
    @Deprecated
    protected SoapRequest(SoapEnvelope argEnvelope, URL argUrl, String argUrn) {
        this(argEnvelope, argUrl);
    }

    /**
     * Add the given listener to the collection of listeners notified based on events.
     *
     * @param argListener
     */
    public void addResponseListener(ISoapResponseListener argListener) {
        _listeners.add(argListener);
    }

    /**
     * The current thread is blocked until the request is satisfied either with a
     * response or an error.  In all cases a response listener is notified.
     *<br/>
     * This call () -- send -- behaves much like any other send() call as far as
     * the response resolution notifications are sent.  As far as the blocking aspect
     * the thread is used instead of another thread to carry out the resolution. The
     * blocking flag is ignored.
     */
    public String call()
    throws IOException, TransformerException {
        // Each instance sends once. A second call() or send() throws even after the first one has
        // finished.
        if (_worker != null) {
            throw new IllegalStateException("already sending");
        }
        _worker = new SendWorker();
        // Recorded so that cancel() can interrupt this thread while it is blocked in the worker.
        _workerThread = Thread.currentThread();
        _worker.run();
        // Cleared before any failure is rethrown, so a later cancel() cannot interrupt the
        // caller's unrelated work.
        _workerThread = null;
        // Only IOException and TransformerException surface here. Any other failure comes out of
        // getResponse() as a RuntimeException, wrapped unless it already is one.
        _worker.checkForException();
        return getResponse();
    }

    /**
     * Attempts to cancel the request.  This call will interrupt the threads
     * thusly notifying an error (thread interrupted exception).
     */
    public void cancel() {
        // Does nothing once a blocking send has returned. After a non-blocking send the field
        // keeps the finished thread, and interrupting it has no effect.
        if (_workerThread != null) {
            _workerThread.interrupt();
        }
    }

    /**
     * Return the current response string.
     *
     * @return the response; throws IllegalStateException if no response is available yet
     * @throws IOException
     */
    public String getResponse()
    throws IOException {
        if (_worker == null) {
            throw new IllegalStateException("not sent");
        }
        // In non-blocking mode this throws IllegalStateException until the worker thread has
        // finished.
        return _worker.getResponse();
    }

    /**
     * Return the current throwable for request.  Null indicates no throwable state.
     *
     * @return null if no throwable else the throwable
     */
    public Throwable getThrowable() {
        return _worker == null ? null : _worker.getThrowable();
    }

    /**
     * true if the response has been populated
     * @return 
     * @throws java.io.IOException 
     * @throws javax.xml.transform.TransformerException 
     */
    public boolean isReady()
    throws IOException, TransformerException {
        if (_worker == null) {
            return false;
        }
        // A stored IO or transform failure is thrown rather than reported as false. Any other
        // failure just leaves this false.
        _worker.checkForException();
        return _worker.isReady();
    }

    /**
     * Remove the given listener from the collection of listeners notified based on events.
     *
     * @param argListener
     */
    public void removeResponseListener(ISoapResponseListener argListener) {
        _listeners.remove(argListener);
    }

    /**
     * Send the request, in the current thread if blocking, else in a new daemon thread.
     * @throws java.io.IOException
     * @throws javax.xml.transform.TransformerException
     */
    public void send()
    throws IOException, TransformerException {
        if (_worker != null) {
            throw new IllegalStateException("already sending");
        }
        _worker = new SendWorker();
        // Blocking is the default, so send() behaves like call() unless setBlocking(false) was
        // used.
        if (_isBlocking) {
            _workerThread = Thread.currentThread();
            _worker.run();
            _workerThread = null;
            _worker.checkForException();
        }
        else {
            // Thread names use a process-wide counter. The thread is a daemon, so a pending
            // request does not keep the JVM alive.
            _workerThread = new Thread(_worker,
                "SoapRequestThread-" + THREAD_INDEX.incrementAndGet());
            _workerThread.setDaemon(true);
            _workerThread.start();
        }
    }

    public void setBlocking(boolean argValue) {
        _isBlocking = argValue;
    }

    /**
     * set the connection timeout in millisecs
     * @param argTimeout 
     */
    public void setConnectTimeout(int argTimeout) {
        _connectTimeout = argTimeout;
    }

    /**
     * set the password for using HTTP Basic authorization.
     * @param argPassword
     * @deprecated use {@link #setPassword(EncString)}
     */
    @Deprecated
    public void setPassword(char[] argPassword) {
        this.setPassword(EncString.valueOf(argPassword));
    }

    /**
     * set the password for using HTTP Basic authorization.
     * @param argPassword
     */
    public void setPassword(EncString argPassword) {
        // Wraps the fixed value in a holder so the worker only has to deal with holders.
        this.setPasswordHolder(() -> argPassword);
    }

    /**
     * set the password holder for using HTTP Basic authorization.
     * @param argPasswordHolder
     */
    public void setPasswordHolder(IPasswordHolder argPasswordHolder) {
        // Passing null clears the holder, and the worker then sets no password.
        _passwordHolder = Optional.ofNullable(argPasswordHolder);
    }

    /**
     * set the proxy hostname
     * @param argProxyHost 
     */
    public void setProxyHost(String argProxyHost) {
        _proxyHost = argProxyHost;
    }

    /**
     * set the password for using proxy authentication.
     * @param argProxyPassword
     * @deprecated use {@link #setProxyPassword(EncString)}
     */
    @Deprecated
    public void setProxyPassword(char[] argProxyPassword) {
        this.setProxyPassword(EncString.valueOf(argProxyPassword));
    }

    /**
     * set the password for using proxy authentication.
     * @param argProxyPassword
     */
    public void setProxyPassword(EncString argProxyPassword) {
        _proxyPassword = argProxyPassword;
    }

    /**
     * set the proxy port
     * @param argProxyPort 
     */
    public void setProxyPort(int argProxyPort) {
        _proxyPort = argProxyPort;
    }

    /**
     * set the proxy username
     * @param argProxyUserName 
     */
    public void setProxyUserName(String argProxyUserName) {
        _proxyUserName = argProxyUserName;
    }

    /**
     * Sets the read timeout in millisecs.
     *
     * @param argTimeout
     */
    public void setReadTimeout(int argTimeout) {
        _readTimeout = argTimeout;
    }

    /**
     * set the request authorization.
     * @param argAuthorization 
     */
    public void setRequestAuthorization(String argAuthorization) {
        _authorization = argAuthorization;
    }

    /**
     * set the timeout, sets the same value to both connect and read.
     * @param   argTimeout    The http request is aborted on http response exceeds timeout
     */
    @Deprecated
    public void setTimeout(int argTimeout) {
        // Same effect as the "timeout" host-string parameter.
        _connectTimeout = argTimeout;
        _readTimeout = argTimeout;
    }

    /**
     * set the TrustAnyHostname flag to allow any self-cert https hosts.
     * @param argTrustAnyHostname 
     */
    public void setTrustAnyHostname(boolean argTrustAnyHostname) {
        _trustAnyHostname = argTrustAnyHostname;
    }

    /**
     * set the PrettyPrint flag to format the xml with indent
     * must be set before call to send().
     * @param argUsePrettyPrint 
     */
    public void setUsePrettyPrint(boolean argUsePrettyPrint) {
        _usePrettyPrint = argUsePrettyPrint;
    }

    /**
     * set the username for using HTTP Basic authorization.
     * @param argUserName 
     */
    public void setUserName(String argUserName) {
        _userName = argUserName;
    }

    /**
     * Check the TrustAnyHostname flag
     * @return
     */
    public boolean trustAnyHostname() {
        return _trustAnyHostname;
    }

    /**
     * determine the PrettyPrint flag
     * @return 
     */
    public boolean usingPrettyPrint() {
        return _usePrettyPrint;
    }

    /**
     * Notify all response listeners that a error state has been entered
     */
    protected void notifyErrorListeners() {
        // Runs on the worker's thread: the caller's thread when blocking, the daemon thread
        // otherwise. Listeners added after this point are not called for this request.
        for (ISoapResponseListener l : _listeners) {
            l.soapErrorOccurred(this);
        }
    }

    /**
     * Notify all response listeners that a response has been received
     */
    protected void notifyResponseListeners() {
        for (ISoapResponseListener l : _listeners) {
            l.soapResponseOccurred(this);
        }
    }

    /**
     * Mask sensitive information in Xpay request/response logs
     * @param argMessage
     * @return 
     */
    private String mask(Object argMessage) {
        // A null message logs as empty text. Any failure while masking is swallowed and yields "",
        // so logging can never abort a send.
        try {
            if (argMessage == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder(argMessage.toString());

            // Masks in place; the returned builder is the same one that was passed in.
            sb = maskXpay(sb);

            return sb.toString();
        }
        catch (Throwable ex) {
            LOG.debug("CAUGHT EXCEPTION", ex);
            return "";
        }
    }

    /**
     * Mask sensitive information in Xpay request/response logs
     * @param sb
     * @return 
     */
    private StringBuilder maskXpay(StringBuilder sb) {
        String REQUEST_NUMBER = "AccountNumber";
        String TRACK_1_NUMBER = "Track1";
        String TRACK_2_NUMBER = "Track2";
        String CID_NUMBER = "CID";
        String EXPIRED_DATE_NUMBER = "ExpiredDate";
        String ENCRYPTED_PIN_NUMBER = "EncryptedPin";
        String KEY_SERIAL_NUMBER = "KeySerialNumber";

        // Each sensitive element needs its own call here. CID and ExpiredDate pass 0 where the
        // others pass 4.
        XmlUtils.maskTagContents(sb, REQUEST_NUMBER, 4);
        XmlUtils.maskTagContents(sb, TRACK_1_NUMBER, 4);
        XmlUtils.maskTagContents(sb, TRACK_2_NUMBER, 4);
        XmlUtils.maskTagContents(sb, CID_NUMBER, 0);
        XmlUtils.maskTagContents(sb, EXPIRED_DATE_NUMBER, 0);
        XmlUtils.maskTagContents(sb, ENCRYPTED_PIN_NUMBER, 4);
        XmlUtils.maskTagContents(sb, KEY_SERIAL_NUMBER, 4);

        return sb;
    }

    /**
     * parse a parameter and its value.
     * String params used: timeout, connecttimeout, receivetimeout
     *
     * @param argName
     * @param argValue
     */
    private void setParameter(String argName, String argValue) {
        try {
            // Names match case-sensitively, unlike SocketChannelOpener. "timeout" sets both
            // values, so order counts: "connecttimeout=100;timeout=5000" ends with a connect
            // timeout of 5000.
            if ("timeout".equals(argName)) {
                int timeout = Integer.parseInt(argValue);
                _readTimeout = timeout;
                _connectTimeout = timeout;
            }
            else if ("urn".equals(argName)) {
                // ignored
            }
            else if ("receivetimeout".equals(argName)) {
                _readTimeout = Integer.parseInt(argValue);
            }
            else if ("connecttimeout".equals(argName)) {
                _connectTimeout = Integer.parseInt(argValue);
            }
            else {
                LOG.warn("unsupported parameter " + argName + "=" + argValue);
            }
        }
        catch (Exception ex) {
            // A bad number such as "timeout=abc" is logged and skipped. Earlier values stay and
            // construction continues.
            LOG.error(
                "CAUGHT EXCEPTION handling parameter " + argName + "=" + argValue, ex);
        }
    }

    /**
     * parse and save params
     *
     * @param argParamsString
     */
    private void setParameters(String argParamsString) {
        // String.split drops trailing empties, so "timeout=5000;" yields one element. "a=1;;b=2"
        // yields an empty middle element, which is logged as a warning.
        String[] params = argParamsString.split(";");
        for (String element : params) {
            // Limit 2 keeps any further '=' inside the value.
            String[] parts = element.split("=", 2);
            if (parts.length == 2) {
                setParameter(parts[0], parts[1]);
            }
            else {
                // The whole parameter string is logged, not just the bad element.
                LOG.warn("unable to split parameter expression '" + argParamsString + "'");
            }
        }
    }

    /**
     * Class used to actually perform the send() and capture th associated data.  The
     * reason for running in a separate thread of execution is to provide the ability
     * to use synchronous (blocking) or asynchronous (non-blocking) calls.
     */
    protected class SendWorker
    implements Runnable {
        public void checkForException()
        throws IOException, TransformerException {
            if (throwable_ instanceof IOException) {
                throw (IOException)throwable_;
            }
            if (throwable_ instanceof TransformerException) {
                throw (TransformerException)throwable_;
            }
        }

        public String getResponse()
        throws IOException {
            // Failures are checked before readiness, so a failed request never returns a response.
            if (throwable_ instanceof IOException) {
                throw (IOException)throwable_;
            }
            if (throwable_ instanceof RuntimeException) {
                throw (RuntimeException)throwable_;
            }
            if (throwable_ != null) {
                throw new RuntimeException(throwable_);
            }
            if (!isReady_) {
                throw new IllegalStateException();
            }
            return response_;
        }

        public Throwable getThrowable() {
            return throwable_;
        }

        public boolean isReady() {
            return isReady_;
        }

        public void run() {
            try {
                // A new communicator is built per send. Each setting is forwarded only when set,
                // so the communicator's own defaults apply otherwise.
                SoapCommunicator st = new SoapCommunicator(_url);

                /**
                 * allowed to override the timeout param if specifically set
                 */
                if (_readTimeout > 0) {
                    st.setReadTimeout(_readTimeout);
                }
                if (_connectTimeout > 0) {
                    st.setConnectTimeout(_connectTimeout);
                }
                if (_userName != null) {
                    st.setUserName(_userName);
                }
                if (_passwordHolder.isPresent()) {
                    st.setPasswordHolder(_passwordHolder.get());
                }
                if (_proxyHost != null) {
                    st.setProxyHost(_proxyHost);
                }
                // Boxed, so null means unset. An explicit 0 would still be forwarded.
                if (_proxyPort != null) {
                    st.setProxyPort(_proxyPort);
                }
                if (_proxyUserName != null) {
                    st.setProxyUserName(_proxyUserName);
                }
                if (_proxyPassword != null) {
                    st.setProxyPassword(_proxyPassword);
                }
                if (_authorization != null) {
                    st.setRequestAuthorization(_authorization);
                }
                // Never null here because the field starts false and its setter takes a primitive,
                // so this flag is always forwarded.
                if (_trustAnyHostname != null) {
                    st.setTrustAnyHostname(_trustAnyHostname);
                }
                // The supplier builds the text only when debug is enabled. The request body is
                // included only in development mode, and then masked.
                LOG.debug(() -> {
                    String logMsg = "Sending SOAP message to [" + _url + "]:\n";
                    if (ApplicationMode.isDevelopment()) {
                        logMsg += mask(_envelope);
                    }
                    return logMsg;
                });
                response_ = st.sendAndReceive(_envelope, _usePrettyPrint);
                // The response body is logged at debug in every mode, always masked.
                LOG.debug(() -> {
                    return
                        "Receiving SOAP message from [" + _url + "]:\n"
                            + mask(response_);
                });
                // Set after response_, so a thread that sees isReady_ true through the volatile
                // also sees the response.
                isReady_ = true;
                // Listeners run before run() returns, so in blocking mode they fire before call()
                // or send() returns.
                notifyResponseListeners();
            }
            catch (Throwable ex) {
                // Everything, including Errors and interrupts, is caught and stored. run() never
                // throws, and callers see the failure through checkForException, getResponse or
                // getThrowable. Only toString() is logged, with no stack trace.
                LOG.warn("Error sending SOAP message to [" + _url + "]: " + ex);
                throwable_ = ex;
                notifyErrorListeners();
            }
        }

        // Written by the worker thread and read by the caller's.
        private volatile String response_;
        private volatile Throwable throwable_;
        private volatile boolean isReady_;
    }

    private final SoapEnvelope _envelope;
    private final URL _url;
    private int _readTimeout;
    private int _connectTimeout;
    private boolean _usePrettyPrint;
    private Boolean _trustAnyHostname = false;
    private String _userName;
    private Optional<IPasswordHolder> _passwordHolder = Optional.empty();
    private String _proxyHost;
    private Integer _proxyPort;
    private String _proxyUserName;
    private EncString _proxyPassword;
    private String _authorization;
    private final List<ISoapResponseListener> _listeners = new LinkedList<>();
    private boolean _isBlocking = true;
    private SendWorker _worker;
    private Thread _workerThread;
}
