/*
 * Decides whether a TLS peer's certificate chain is trusted, using only the certificates the key
 * store reports as trusted. Each side, client or server, builds its own Validator on first use,
 * which indexes the trusted certificates by subject name. Validation cuts the presented chain at
 * the first certificate that matches a trusted entry, or appends a trusted issuer of its last
 * certificate. It then walks from that anchor down, checking dates, name chaining, signatures and
 * CA extensions, and finally checks the end entity's key usage for its side. Any failure is thrown
 * as a CertificateException, which the TLS stack treats as rejecting the peer.
 */
package dtv.util.net;

import dtv.util.crypto.DtvKeyStore;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Trust manager backed by the certificates a key store marks as trusted.
 *
 */
public class DtvX509TrustManager implements X509TrustManager {

  private static final Logger LOG = LogManager.getLogger(DtvX509TrustManager.class);

  /**
   * These auth types need a server key that allows digital signatures; checkTLSServer rejects any
   * auth type found in neither this list nor the encryption list.
   */
  private static final Collection<String> KU_SERVER_SIGNATURE = Arrays.asList("ECDHE_ECDSA", "ECDHE_RSA", "DHE_DSS", "DHE_RSA", "RSA_EXPORT", "UNKNOWN");

  /**
   * With RSA key exchange the client encrypts to the server's key, so such certificates need the
   * key-encipherment bit instead.
   */
  private static final Collection<String> KU_SERVER_ENCRYPTION = Arrays.asList("RSA");


  /**
   * These are indexes into the array from X509Certificate.getKeyUsage(), in the standard bit
   * order: 0 is digitalSignature, 2 is keyEncipherment and 5 is keyCertSign.
   */
  private static final int KU_SIGNATURE = 0;

  private static final int KU_KEY_ENCIPHERMENT = 2;

  private static final int KU_KEY_CERT_SIGN = 5;

  /**
   * Each check removes the OIDs it has handled from a working set of critical extensions, and any
   * that remain fail validation.
   */
  private static final String OID_BASIC_CONSTRAINTS = "2.5.29.19";

  private static final String OID_NETSCAPE_CERT_TYPE = "2.16.840.1.113730.1.1";

  private static final String OID_KEY_USAGE = "2.5.29.15";

  private static final String OID_EXTENDED_KEY_USAGE = "2.5.29.37";

  private static final String OID_EKU_ANY_USAGE = "2.5.29.37.0";

  private static final String OID_EKU_TLS_SERVER = "1.3.6.1.5.5.7.3.1";

  private static final String OID_EKU_TLS_CLIENT = "1.3.6.1.5.5.7.3.2";

  private static final String OID_EKU_NS_SGC = "2.16.840.1.113730.4.1";

  private static final String OID_EKU_MS_SGC = "1.3.6.1.4.1.311.10.3.3";

  /**
   * Both validators and getAcceptedIssuers read this collection.
   */
  private final Collection<X509Certificate> trustedCerts_;

  /**
   * Created lazily with double-checked locking; volatile ensures a thread that skips the lock sees
   * a fully constructed Validator.
   */
  private volatile Validator clientValidator_;

  private volatile Validator serverValidator_;

  public DtvX509TrustManager(DtvKeyStore argKeystore) {
    trustedCerts_ = argKeystore.getTrustedCerts();
    // Log4j calls this supplier only when debug is enabled, so the certificate dump costs nothing
    // otherwise.
    LOG.debug(() -> {
      StringBuilder sb = new StringBuilder();
      for (X509Certificate c : trustedCerts_) {
        sb.append("\nadding as trusted cert:");
        sb.append("\n  Subject: ").append(c.getSubjectX500Principal());
        sb.append("\n  Issuer:  ").append(c.getIssuerX500Principal());
        sb.append("\n  Algorithm: ").append(c.getPublicKey().getAlgorithm());
        sb.append("; Serial number: 0x").append(c.getSerialNumber().toString(16));
        sb.append("\n  Valid from ").append(c.getNotBefore()).append(" until ").append(c.getNotAfter());
      }
      return sb.toString();
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkClientTrusted(X509Certificate[] argChain, String argAuthType) throws CertificateException {
    // The volatile field is read once into a local, so the null check and the later use see the
    // same instance.
    Validator v = clientValidator_;
    if (v == null) {
      synchronized(this) {
        v = clientValidator_;
        if (v == null) {
          v = new Validator(Variant.CLIENT, trustedCerts_);
          clientValidator_ = v;
        }
      }
    }
    // validate throws on any failure, so returning normally means the chain is accepted; the last
    // element of the returned chain is the trusted anchor.
    X509Certificate[] chain = v.validate(argChain, argAuthType);
    LOG.debug(() -> "Found trusted certificate:\n" + chain[chain.length - 1]);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkServerTrusted(X509Certificate[] argChain, String argAuthType) throws CertificateException {
    Validator v = serverValidator_;
    if (v == null) {
      synchronized(this) {
        v = serverValidator_;
        if (v == null) {
          // This is the same pattern as the client side, but the server variant also checks the
          // end entity against the negotiated auth type.
          v = new Validator(Variant.SERVER, trustedCerts_);
          serverValidator_ = v;
        }
      }
    }
    X509Certificate[] chain = v.validate(argChain, argAuthType);
    LOG.debug(() -> "Found trusted certificate:\n" + chain[chain.length - 1]);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // A fresh array is returned on each call, so callers cannot change the trusted collection
    // through it.
    X509Certificate[] results = new X509Certificate[trustedCerts_.size()];
    trustedCerts_.toArray(results);
    return results;
  }

  /**
   * Validates certificate chains against the trusted certificates.
   *
   */
  private static class Validator {
    /**
     * getBasicConstraints returns -1 for a certificate that is not a CA, and otherwise the path
     * length it allows. Because the end entity is at index 0, certIndex - 1 CAs sit below this
     * one. For example, a CA at index 3 with a path length of 1 has two CAs below it and fails.
     */
    private static void checkBasicConstraints(X509Certificate argCert, Set<String> argCriticalExtensionOIDs, int argCertIndex) throws CertificateException {
      argCriticalExtensionOIDs.remove(OID_BASIC_CONSTRAINTS);
      int basicConstraintsPathLen = argCert.getBasicConstraints();
      if (basicConstraintsPathLen < 0)
        throw new CertificateException("CA certificate extension check failed: End user tried to act as a CA");
      if (argCertIndex - 1 > basicConstraintsPathLen)
        throw new CertificateException("CA certificate extension check failed: Violated path length constraints");
    }

    /**
     * A certificate with no extended-key-usage extension is allowed every purpose; otherwise it
     * must list the requested OID or the any-usage OID.
     */
    private static boolean checkExtendedKeyUse(X509Certificate argCert, String argOID) throws CertificateException {
      List<String> keyUsage = argCert.getExtendedKeyUsage();
      if (keyUsage == null)
        return true;
      return keyUsage.contains(argOID) || keyUsage.contains(OID_EKU_ANY_USAGE);
    }

    /**
     * Checks the critical extensions of an intermediate CA certificate; any extension other than
     * basic constraints, key usage, extended key usage and Netscape cert type is rejected.
     */
    private static void checkExtensions(X509Certificate argCert, int certIndex) throws CertificateException {
      // The checks below remove the OIDs they handle from this set, so anything left over is an
      // unrecognised critical extension.
      Set<String> criticalExtensionOIDs = argCert.getCriticalExtensionOIDs();
      if (criticalExtensionOIDs == null)
        criticalExtensionOIDs = Collections.emptySet();

      checkBasicConstraints(argCert, criticalExtensionOIDs, certIndex);
      checkKeyUsage(argCert, criticalExtensionOIDs);
      criticalExtensionOIDs.remove(OID_NETSCAPE_CERT_TYPE);
      if (!criticalExtensionOIDs.isEmpty())
        throw new CertificateException("CA certificate extension check failed: "
            + "Certificate contains unknown critical extensions: "
            + criticalExtensionOIDs);

    }

    /**
     * This passes when the certificate has no key-usage extension; otherwise the bit must exist
     * and be set. The length test stops a short array from throwing, so a three-bit array asked
     * for index 5 gives false.
     */
    private static boolean checkKeyUsage(X509Certificate argCert, int argKeyUsage) {
      boolean[] keyUsage = argCert.getKeyUsage();
      if (keyUsage == null)
        return true;
      return keyUsage.length > argKeyUsage && keyUsage[argKeyUsage];
    }

    /**
     * An intermediate needs only keyCertSign. An absent key usage passes, and an array shorter
     * than 6 cannot hold bit 5, so it fails. The extended-key-usage OID is removed here without
     * its values being checked.
     */
    private static void checkKeyUsage(X509Certificate argCert, Set<String> argCriticalExtensionOIDs) throws CertificateException {
      argCriticalExtensionOIDs.remove(OID_KEY_USAGE);
      argCriticalExtensionOIDs.remove(OID_EXTENDED_KEY_USAGE);

      boolean[] keyUsage = argCert.getKeyUsage();
      if (keyUsage != null && (keyUsage.length < 6 || !keyUsage[KU_KEY_CERT_SIGN]))
        throw new CertificateException("CA certificate extension check failed: "
            + "Wrong key usage: expected keyCertSign");
    }

    /**
     * A critical basic-constraints extension on an end entity is accepted here without its values
     * being read.
     */
    private static void checkRemainingExtensions(Set<String> argCritExts) throws CertificateException {
      argCritExts.remove(OID_BASIC_CONSTRAINTS);
      if (!argCritExts.isEmpty())
        throw new CertificateException("Certificate contains unsupported critical extensions: " + argCritExts);
    }

    /**
     * A TLS client proves it holds its key by signing, so the end entity must allow digital
     * signatures, and its extended key usage must permit client authentication.
     */
    private static void checkTLSClient(X509Certificate argCert) throws CertificateException {
      Set<String> critExts = getCriticalExtensions(argCert);
      if (!checkKeyUsage(argCert, KU_SIGNATURE)) {
        throw new CertificateException("End entity certificate extension check failed: "
            + "KeyUsage does not allow digital signatures");
      }
      if (!checkExtendedKeyUse(argCert, OID_EKU_TLS_CLIENT)) {
        throw new CertificateException("End entity certificate extension check failed: "
            + "Extended key usage does not permit use for TLS client authentication");
      }
      critExts.remove(OID_KEY_USAGE);
      critExts.remove(OID_EXTENDED_KEY_USAGE);
      critExts.remove(OID_NETSCAPE_CERT_TYPE);
      checkRemainingExtensions(critExts);
    }

    private static void checkTLSServer(X509Certificate argCert, String argAuthType) throws CertificateException {
      Set<String> critExts = getCriticalExtensions(argCert);
      // The auth type picks the required key-usage bit: RSA needs keyEncipherment, the
      // signature-based types need digitalSignature, and any other value is rejected.
      if (KU_SERVER_ENCRYPTION.contains(argAuthType)) {
        if (!checkKeyUsage(argCert, KU_KEY_ENCIPHERMENT)) {
          throw new CertificateException("End entity certificate extension check failed: "
              + "KeyUsage does not allow key encipherment");
        }
      } else if (KU_SERVER_SIGNATURE.contains(argAuthType)) {
        if (!checkKeyUsage(argCert, KU_SIGNATURE)) {
          throw new CertificateException("End entity certificate extension check failed: "
              + "KeyUsage does not allow digital signatures");
        }
      } else {
        throw new CertificateException("Unknown authType: " + argAuthType);
      }
      // The extended key usage passes if it allows TLS server use or either of the two
      // server-gated-crypto purposes.
      if (!checkExtendedKeyUse(argCert, OID_EKU_TLS_SERVER)
          && !checkExtendedKeyUse(argCert, OID_EKU_MS_SGC)
          && !checkExtendedKeyUse(argCert, OID_EKU_NS_SGC)) {
        throw new CertificateException("End entity certificate extension check failed: "
            + "Extended key usage does not permit use for TLS server authentication");
      }
      // performed all KU and EKU checks, now remove the extensions
      critExts.remove(OID_KEY_USAGE);
      critExts.remove(OID_EXTENDED_KEY_USAGE);
      critExts.remove(OID_NETSCAPE_CERT_TYPE);
      checkRemainingExtensions(critExts);
    }

    private static Set<String> getCriticalExtensions(X509Certificate argCert) {
      Set<String> critExtOIDs = argCert.getCriticalExtensionOIDs();
      if (critExtOIDs == null)
        critExtOIDs = Collections.emptySet();
      return critExtOIDs;
    }

    private final Variant variant_;

    /**
     * Each subject maps to a list, because several trusted certificates, such as a CA renewed with
     * a new key, can share one subject name.
     */
    private final Map<X500Principal, List<X509Certificate>> trustedPrincipals_;

    Validator(Variant argVariant, Collection<X509Certificate> argTrusted) {
      variant_ = argVariant;
      trustedPrincipals_ = new HashMap<>();
      for (X509Certificate tc : argTrusted) {
        X500Principal principal = tc.getSubjectX500Principal();
        List<X509Certificate> certList = trustedPrincipals_.get(principal);
        if (certList == null) {
          certList = new ArrayList<>(2);
          trustedPrincipals_.put(principal, certList);
        }
        certList.add(tc);
      }
    }

    /**
     * Validates the certificate chain.
     *
     * @param argChain the server's certificate chain.
     * @param argAuthType the key exchange algorithm used.
     * @return the array of X509Certificate in this chain that is trusted.
     * @throws CertificateException if the certificate chain is not trusted (may wrap underlying
     * exceptions).
     */
    final X509Certificate[] validate(X509Certificate[] argChain, String argAuthType) throws CertificateException {
      if (argChain == null || argChain.length == 0)
        throw new CertificateException("null or zero-length certificate chain");

      // Walk down the chain to determine if we have a cert that is already trusted.
      X509Certificate[] chain = buildTrustedChain(argChain);

      // A single timestamp is used so every certificate is checked against the same instant.
      Date today = new Date();
      // The walk starts just below the anchor and ends at the end entity at index 0, so the anchor
      // itself is neither date-checked nor verified. For example, a three-element chain checks
      // index 1 against 2, then index 0 against 1.
      for (int certIndex = chain.length - 2; certIndex >= 0; certIndex--) {
        X509Certificate issuer = chain[certIndex + 1];
        X509Certificate cert = chain[certIndex];
        cert.checkValidity(today);

        if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
          throw new CertificateException("Certificate chaining error");

        try {
          cert.verify(issuer.getPublicKey());
        } catch (GeneralSecurityException ex) {
          throw new CertificateException("Certificate signature validation failed", ex);
        }
        // Only intermediates get the CA extension checks; the end entity at index 0 is checked
        // after the loop.
        if (certIndex != 0)
          checkExtensions(cert, certIndex);
      }
      // A one-element chain means the end entity itself matched a trusted entry, so the end-entity
      // usage checks are skipped.
      if (chain.length > 1) {
        if (variant_ == Variant.SERVER) {
          checkTLSServer(chain[0], argAuthType);
        } else {
          checkTLSClient(chain[0]);
        }
      }
      return chain;
    }

    /**
     * The presented chain is copied up to the first certificate that matches a trusted entry,
     * which is replaced by that entry, and the rest is dropped. For example, [leaf, inter, root]
     * with inter trusted gives [leaf, trustedInter]. If nothing matches, see below.
     */
    private X509Certificate[] buildTrustedChain(X509Certificate[] argChain) throws CertificateException {
      List<X509Certificate> results = new ArrayList<>(argChain.length);
      for (X509Certificate cert : argChain) {
        X509Certificate trusted = getTrustedCertificate(cert);
        if (trusted != null) {
          results.add(trusted);
          return results.toArray(new X509Certificate[results.size()]);
        }
        results.add(cert);
      }
      X509Certificate rootCert = argChain[argChain.length - 1];
      X500Principal subjectPrincipal = rootCert.getSubjectX500Principal();
      X500Principal issuerPrincipal = rootCert.getIssuerX500Principal();

      // If the last certificate is not self-issued, the first trusted certificate whose subject is
      // its issuer is appended as the anchor, and the signature check in validate confirms it. A
      // self-issued certificate that is not trusted leaves no anchor.
      if (!subjectPrincipal.equals(issuerPrincipal)) {
        List<X509Certificate> trusted = trustedPrincipals_.get(issuerPrincipal);
        if (trusted != null) {
          X509Certificate firstTrusted = trusted.iterator().next();
          results.add(firstTrusted);
          return results.toArray(new X509Certificate[results.size()]);
        }
      }
      throw new CertificateException("No trusted certificate found");
    }

    /**
     * Gets a certificate from the trust store.
     *
     * @param argCert the argCert to find in the trust store.
     * @return the X509Certificate from trustedCerts matching the principal
     */
    private X509Certificate getTrustedCertificate(X509Certificate argCert) {
      // A stored certificate matches if it is equal to argCert, which is then returned as given.
      // It also matches if it has the same subject, issuer and public key, in which case the
      // stored copy is returned, so a reissued certificate with the same key still counts.
      X500Principal principal = argCert.getSubjectX500Principal();
      List<X509Certificate> trustedList = trustedPrincipals_.get(principal);
      if (trustedList == null)
        return null;

      X500Principal issuerPrincipal = argCert.getIssuerX500Principal();
      PublicKey pk = argCert.getPublicKey();

      for (X509Certificate tc : trustedList) {
        if (tc.equals(argCert))
          return argCert;

        if (tc.getIssuerX500Principal().equals(issuerPrincipal)) {
          if (tc.getPublicKey().equals(pk))
            return tc;
        }
      }
      return null;
    }
  }

  /**
   * The side of the connection a chain is validated for.
   */
  private static enum Variant {
    CLIENT, SERVER
  }

}
