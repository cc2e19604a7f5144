package dtv.util.net;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of {@link javax.net.ssl.X509TrustManager} that accepts any certificates. Use this in concert with
 * an SSLServerSocketFactory.
 * 
 */
public class TrustAnyTrustManager implements X509TrustManager {

    /**
     * The logger associated with this class.
     */
    private static final Logger logger_ = LogManager.getLogger(TrustAnyTrustManager.class);
    
    /**
     * Is it installed for HTTPS?
     */
    private static boolean installedForHttps_ = false;


    /** 
     * @deprecated makes all HTTPS connections accept any certificate
     */
    @Deprecated
    public static void installGloballyForHttps() {
        // install only once
        if (installedForHttps_) {
            // Later calls return here, so the global factory is replaced at most once while the
            // flag stays set.
            return;
        }

        try {
            SSLContext sc = SSLContext.getInstance("SSL"); //$NON-NLS-1$
            KeyManager[] kmgrs = null;
            TrustManager[] tmgrs = { new TrustAnyTrustManager() };
            sc.init(kmgrs, tmgrs, new SecureRandom());
            // Affects HttpsURLConnection instances created after this call anywhere in the JVM,
            // not ones already created.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // Set only after installation succeeds, so a failed attempt is retried on the next
            // call.
            installedForHttps_ = true;

        } catch (Exception ex) {
            // Failures are logged and swallowed; the caller gets no indication that nothing was
            // installed.
            logger_.error("CAUGHT EXCEPTION", ex);
        }
    }


    /**
     * Returning without throwing means the chain is accepted; any chain, including null or empty,
     * passes.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] argChain, String argAuthType) {
        // NOP
    }

    /**
     * Returning without throwing means the chain is accepted; any chain, including null or empty,
     * passes.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] argChain, String argAuthType) {
        // NOP
    }

    /**
     * Returns an empty array. 
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        //
        // We don't restrict which issuers are allowed
        //
        return new X509Certificate[0];
    }
}
