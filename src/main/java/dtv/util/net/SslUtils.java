package dtv.util.net;

import com.micros.xstore.config.impl.netsecurity.NetSecurityConfigMgr;

import dtv.util.config.SslSettings;
import dtv.util.crypto.DtvKeyStore;
import dtv.util.crypto.DtvKeyStoreException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates SSL contexts and socket factories whose sockets are restricted to the configured protocols and cipher
 * suites.
 */
public final class SslUtils {
	/**
	 * Relative paths resolve against the process working directory. The value is read once, at
	 * class load, so changing the property later has no effect.
	 */
	private static final String DEFAULT_TRUSTSTORE = System
			.getProperty("dtv.util.net.ssl.trustStore", "res/ssl/.truststore");
    private static final NetSecurityConfigMgr CONFIGS = new NetSecurityConfigMgr();
	private static final Logger LOG = LogManager.getLogger();
	/**
	 * Set by the first missing-truststore check, so that message is logged at most once per JVM.
	 */
	private static final AtomicBoolean alreadyExecuted = new AtomicBoolean(false);

    /**
     * Apply locally configured constraints to the provided {@code SSLContext}. We apply limits to the acceptable protocol
     * types and limit cipher suites to the configured values.
     * 
     * @param argContext the {@code SSLContext} to which constraints will be applied.
     * @return An {@code SSLContext} configured with locally approved constraints.
     */
    public static SSLContext applyRestrictions(SSLContext argContext) {
        // Settings are looked up on every call, so each new context picks up the current
        // configuration.
        return applyRestrictions(CONFIGS.getCurrentContextSettings(), argContext);
    }
    
    /**
     * Apply provided constraints to the provided {@code SSLContext}. We apply limits to the acceptable protocol
     * types and limit cipher suites to the configured values.
     *
     * @param argSettings the security settings that should be applied to the {@code SSLContext}.
     * @param argContext the {@code SSLContext} to which constraints will be applied.
     * @return An {@code SSLContext} configured with the provided constraints.
     */
    public static SSLContext applyRestrictions(SslSettings argSettings, SSLContext argContext) {
        // Every engine, socket and server socket obtained through the returned context gets the
        // filtered protocols and cipher suites.
        return new TLSOnlySSLContext(new SSLContextSPIWrapper(argSettings, argContext));
    }

    /**
     * Creates a context that trusts the default truststore, or the platform's trust managers if that truststore is
     * absent.
     */
    public static final SSLContext getDefaultSSLContext()
            throws DtvKeyStoreException, KeyManagementException, NoSuchAlgorithmException {
        // A null result here makes SSLContext.init fall back to the platform's default trust
        // managers.
        TrustManager[] trustManagers = makeTrustManagers(DEFAULT_TRUSTSTORE, null);

        // Null key managers mean this side presents no certificate. A null random lets the context
        // choose its own source.
        return getSSLContext(null, trustManagers, null);
    }

    public static final SSLContext getSSLContext(
            KeyManager[] argKeyManagers,
            TrustManager[] argTrustManagers,
            SecureRandom argRandom)
                    throws NoSuchAlgorithmException, KeyManagementException {
        // Settings are read once, so the context type and the restrictions come from the same
        // snapshot.
        SslSettings settings = CONFIGS.getCurrentContextSettings();
        SSLContext context = SSLContext.getInstance(settings.getSslContextType());
        // The context is initialized before wrapping, so callers receive a ready context. The
        // wrapper captures its filtered lists at construction.
        context.init(argKeyManagers, argTrustManagers, argRandom);
        return applyRestrictions(settings, context);
    }

    /**
     * Uses the given keystore; peer certificates are verified against the default truststore, or the platform's trust
     * managers if that truststore is absent.
     * 
     * @see #getSSLServerSocketFactory(String, char[], String, String, char[])
     */
    public static final SSLContext getSSLContext(
            String argKeyStore,
            char[] argPassword,
            String argKeyAlias)
                    throws DtvKeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        KeyManager[] keyManagers = makeKeyManagers(argKeyStore, argPassword, argKeyAlias);
        TrustManager[] trustManagers = makeTrustManagers(DEFAULT_TRUSTSTORE, null);

        return getSSLContext(keyManagers, trustManagers, new SecureRandom());
    }

    /**
     * @param argKeyStore the keystore used for encryption of SSL traffic sent into the server/from the client.
     * @param argPassword the password to the keystore
     * @param argKeyAlias the alias of the master cert in {@code argKeyStore}.
     * @param argTruststore the truststore used for verification of SSL traffic sent into the server/client.
     * @param argTruststorePassword the password to the truststore.
     */
    public static final SSLContext getSSLContext(
            String argKeyStore,
            char[] argPassword,
            String argKeyAlias,
            String argTruststore,
            char[] argTruststorePassword)
                    throws DtvKeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        KeyManager[] keyManagers = makeKeyManagers(argKeyStore, argPassword, argKeyAlias);
        TrustManager[] trustManagers = makeTrustManagers(argTruststore, argTruststorePassword);

        return getSSLContext(keyManagers, trustManagers, new SecureRandom());
    }

    /**
     * Uses the given keystore; peer certificates are verified against the default truststore, or the platform's trust
     * managers if that truststore is absent.
     * 
     * @see #getSSLContext(String, char[], String)
     */
    public static final SSLServerSocketFactory getSSLServerSocketFactory(
            String argKeyStore,
            char[] argPassword,
            String argKeyAlias)
                    throws NoSuchAlgorithmException, KeyManagementException, DtvKeyStoreException {
        SSLContext sc = getSSLContext(argKeyStore, argPassword, argKeyAlias);

        return sc.getServerSocketFactory();
    }

    /**
     * Keystore and truststore are different.
     * 
     * @see #getSSLContext(String, char[], String, String, char[])
     */
    public static final SSLServerSocketFactory getSSLServerSocketFactory(
            String argKeyStore,
            char[] argPassword,
            String argKeyAlias,
            String argTruststore,
            char[] argTruststorePassword)
                    throws NoSuchAlgorithmException, KeyManagementException, DtvKeyStoreException {
        SSLContext sc = getSSLContext(argKeyStore, argPassword, argKeyAlias, argTruststore, argTruststorePassword);

        return sc.getServerSocketFactory();
    }

    public static SSLSocketFactory getSSLSocketFactory()
            throws KeyManagementException, NoSuchAlgorithmException, DtvKeyStoreException {
        TrustManager[] trustManagers = makeTrustManagers(DEFAULT_TRUSTSTORE, null);
        SSLContext context = getSSLContext(null, trustManagers, null);

        return context.getSocketFactory();
    }

    public static final SSLSocketFactory getSSLSocketFactory(
            String argKeyStore,
            char[] argPassword,
            String argKeyAlias)
                    throws NoSuchAlgorithmException, KeyManagementException, DtvKeyStoreException {
        SSLContext sc = getSSLContext(argKeyStore, argPassword, argKeyAlias);

        return sc.getSocketFactory();
    }

    public static final SSLSocketFactory getSSLSocketFactory(
            String argKeyStore,
            char[] argPassword,
            String argKeyAlias,
            String argTruststore,
            char[] argTruststorePassword)
                    throws NoSuchAlgorithmException, KeyManagementException, DtvKeyStoreException {
        SSLContext sc = getSSLContext(argKeyStore, argPassword, argKeyAlias, argTruststore, argTruststorePassword);

        return sc.getSocketFactory();
    }

    /**
     * A missing file is reported as absent. So is any failure while resolving the path.
     */
    private static boolean isDefaultTruststorePresent() {
		try {
			// Canonicalizing can throw IOException or SecurityException; both fall into the catch
			// below.
			File f = new File(DEFAULT_TRUSTSTORE).getCanonicalFile();
			if (f.exists()) {
				return true;
			}
			// compareAndSet lets exactly one caller log, even under concurrent calls.
			if (alreadyExecuted.compareAndSet(false, true)) {
				LOG.info("Default truststore doesn't exist ");
			}

		} catch (Exception e) {
			LOG.warn("Could not determine the presence of truststore.");
		}

		return false;

	}

    private static final KeyManager[] makeKeyManagers(String argKeyStore, char[] argPassword, String argKeyAlias)
            throws DtvKeyStoreException {
        // Load failures propagate as DtvKeyStoreException rather than falling back.
        DtvKeyStore keyStore = DtvKeyStore.load(argKeyStore, argPassword);
        KeyManager keyManager = new DtvX509KeyManager(keyStore, argKeyAlias);

        return new KeyManager[] { keyManager };
    }

    /**
     * The returned manager accepts any certificate chain.
     */
    private static final TrustManager[] makeTrustManagers() {
        return new TrustManager[] { new TrustAnyTrustManager() };
    }

    private static final TrustManager[] makeTrustManagers(String argTruststore, char[] argTruststorePassword)
            throws DtvKeyStoreException {

		// The default path is loaded only if the file exists. Any other non-null path is always
		// loaded, and a missing file fails in DtvKeyStore.load. A null path skips loading.
		if ((DEFAULT_TRUSTSTORE.equals(argTruststore) && isDefaultTruststorePresent())
				|| (!DEFAULT_TRUSTSTORE.equals(argTruststore) && argTruststore != null)) {
			DtvKeyStore trustStore = DtvKeyStore.load(argTruststore, argTruststorePassword);
			DtvX509TrustManager trustManager = new DtvX509TrustManager(trustStore);

			return new TrustManager[] { trustManager };

		}
		// A null result lets SSLContext.init use the platform's trust managers instead.
		return null;
    }

    /**
     * Private constructor for utility class.
     */
    private SslUtils() {
    }
    
    /**
     * The wrapper/decorator for the {@code SSLContextSpi}.
     */
    private static class SSLContextSPIWrapper extends SSLContextSpi {
        /**
         * Computed once per wrapper. Changing settings afterwards does not affect an existing
         * context.
         */
        private final String[] _enabledCipherSuites;
        private final String[] _enabledProtocols;
        private final SSLContext _wrappedContext;
        
        /**
         * Creates a new instance with approved constraints applied.
         * @param argSettings the approved settings to which the {@code SSLContext} be set.
         * @param argContext the {@code SSLContext} to be secured.
         */
        public SSLContextSPIWrapper(SslSettings argSettings, SSLContext argContext) {
            _wrappedContext = argContext;
            // Only protocols and suites the wrapped context supports can survive filtering.
            SSLParameters supported = argContext.getSupportedSSLParameters();
            _enabledProtocols = argSettings.getFilteredProtocols(supported.getProtocols());
            _enabledCipherSuites = argSettings.getFilteredCipherSuites(supported.getCipherSuites());
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            // Restrictions are applied before the engine is returned, so they are in place before
            // any handshake.
            return applySecurityConstraints(_wrappedContext.createSSLEngine());
        }   

        @Override
        protected SSLEngine engineCreateSSLEngine(String argPeerHost, int argPeerPort) {
            return applySecurityConstraints(_wrappedContext.createSSLEngine(argPeerHost, argPeerPort));
        }

        private SSLEngine applySecurityConstraints(SSLEngine argEngine) {
            argEngine.setEnabledProtocols(_enabledProtocols);
            argEngine.setEnabledCipherSuites(_enabledCipherSuites);

            return argEngine;
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            // Session caches stay with the wrapped context, so sessions are shared with it.
            return _wrappedContext.getClientSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return _wrappedContext.getServerSessionContext();
        }
        
        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            // A new wrapper is created on each call. All wrappers share this context's filtered
            // arrays.
            return new SSLServerSocketFactoryWrapper(
                    _wrappedContext.getServerSocketFactory(), _enabledProtocols, _enabledCipherSuites);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return new SSLSocketFactoryWrapper(
                    _wrappedContext.getSocketFactory(), _enabledProtocols, _enabledCipherSuites);
        }

        @Override
        protected void engineInit(
                KeyManager[] argKeyManagers,
                TrustManager[] argTrustManagers,
                SecureRandom argRandom) throws KeyManagementException {
            // Re-initializing the wrapped context leaves the filtered lists unchanged; they were
            // fixed at construction.
            _wrappedContext.init(argKeyManagers, argTrustManagers, argRandom);
        }

        private SSLContext getWrappedContext() {
            return _wrappedContext;
        }
    }
    
    /**
     * Simple decorator for the {@code SSLServerSocketFactory} that secures a server socket created
     * by the decorated factory.
     */
    private static class SSLServerSocketFactoryWrapper extends SSLServerSocketFactory {
        private final String[] _enabledCipherSuites;
        private final String[] _enabledProtocols;
        private final SSLServerSocketFactory _wrappedFactory;
        
        private SSLServerSocketFactoryWrapper(
                SSLServerSocketFactory argFactory, 
                String[] argEnabledProtocols, String[] argEnabledCipherSuites) {
            _wrappedFactory = argFactory;
            _enabledProtocols = argEnabledProtocols;
            _enabledCipherSuites = argEnabledCipherSuites;
        }
        
        @Override
        public ServerSocket createServerSocket() throws IOException {
            // An unbound server socket is restricted too, so a later bind still uses the filtered
            // lists.
            return applySecurityConstraints(_wrappedFactory.createServerSocket());
        }


        @Override
        public ServerSocket createServerSocket(int argPort) throws IOException {
            return applySecurityConstraints(_wrappedFactory.createServerSocket(argPort));
        }


        @Override
        public ServerSocket createServerSocket(int argPort, int argBacklog) throws IOException {
            return applySecurityConstraints(
                    _wrappedFactory.createServerSocket(argPort, argBacklog));
        }


        @Override
        public ServerSocket createServerSocket(int argPort, int argBacklog, InetAddress argBindAddress) throws IOException {
            return applySecurityConstraints(
                    _wrappedFactory.createServerSocket(argPort, argBacklog, argBindAddress));
        }


        @Override
        public String[] getDefaultCipherSuites() {
            // Reports the wrapped factory's list, not the restricted one. The restriction applies
            // only to sockets actually created.
            return _wrappedFactory.getDefaultCipherSuites();
        }


        @Override
        public String[] getSupportedCipherSuites() {
            return _wrappedFactory.getSupportedCipherSuites();
        }

        private SSLServerSocket applySecurityConstraints(ServerSocket argServerSocket) {
            // The cast holds because the wrapped factory comes from an SSLContext. Any other
            // socket type would throw ClassCastException.
            SSLServerSocket sslServerSocket = (SSLServerSocket) argServerSocket; 
            sslServerSocket.setEnabledProtocols(_enabledProtocols);
            sslServerSocket.setEnabledCipherSuites(_enabledCipherSuites);
            
            return sslServerSocket;
        }
    }
    
    private static class SSLSocketFactoryWrapper extends SSLSocketFactory {
        private final String[] _enabledCipherSuites;
        private final String[] _enabledProtocols;
        private final SSLSocketFactory _wrappedFactory;
        
        private SSLSocketFactoryWrapper(
                SSLSocketFactory argFactory, 
                String[] argEnabledProtocols, String[] argEnabledCipherSuites) {
            _wrappedFactory = argFactory;
            _enabledProtocols = argEnabledProtocols;
            _enabledCipherSuites = argEnabledCipherSuites;
        }


        @Override
        public Socket createSocket() throws IOException {
            // The socket is unconnected. Its handshake starts only on first I/O or startHandshake,
            // after the restrictions are set.
            return applySecurityConstraints(_wrappedFactory.createSocket());
        }

        @Override
        public Socket createSocket(InetAddress argAddress, int argPort) throws IOException {
            return applySecurityConstraints(_wrappedFactory.createSocket(argAddress, argPort));
        }

        @Override
        public Socket createSocket(InetAddress argAddress, int argPort, InetAddress argLocalAddress,
                int argLocalPort) throws IOException {
            return applySecurityConstraints(
                    _wrappedFactory.createSocket(argAddress, argPort, argLocalAddress, argLocalPort));
        }

        @Override
        public Socket createSocket(Socket argSocket, String argHost, int argPort, boolean argAutoClose)
                throws IOException {
            // Layers TLS over an existing socket. The restrictions still apply before the
            // handshake.
            return applySecurityConstraints(_wrappedFactory.createSocket(argSocket, argHost, argPort, argAutoClose));
        }

        @Override
        public Socket createSocket(String argHost, int argPort) throws IOException, UnknownHostException {
            return applySecurityConstraints(_wrappedFactory.createSocket(argHost, argPort));
        }

        @Override
        public Socket createSocket(String argHost, int argPort, InetAddress argLocalHost, int argLocalPort)
                throws IOException, UnknownHostException {
            return applySecurityConstraints(_wrappedFactory.createSocket(argHost, argPort, argLocalHost, argLocalPort));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return _wrappedFactory.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return _wrappedFactory.getSupportedCipherSuites();
        }

        private SSLSocket applySecurityConstraints(Socket argSocket) {
            // The cast holds because the wrapped factory comes from an SSLContext. A non-SSL
            // socket would throw ClassCastException.
            SSLSocket sslSocket = (SSLSocket) argSocket; 
            sslSocket.setEnabledProtocols(_enabledProtocols);
            sslSocket.setEnabledCipherSuites(_enabledCipherSuites);
            
            return sslSocket;
        }
    }
    
    /**
     * The decorator for {@code SSLContexts} created by known {@code SSLContextSPIs}
     * that restricts the protocols as well as the cipher suites of those {@code SSLContexts}.
     */
    private static class TLSOnlySSLContext extends SSLContext {

        /**
         * @param decorator the wrapper supplying the restricted implementation
         */
        public TLSOnlySSLContext(
                SSLContextSPIWrapper decorator) {
            // Passing the wrapped context's provider and protocol keeps getProvider and
            // getProtocol identical to the original context.
            super(
                decorator, 
                decorator.getWrappedContext().getProvider(), 
                decorator.getWrappedContext().getProtocol());
        }
    }
}
