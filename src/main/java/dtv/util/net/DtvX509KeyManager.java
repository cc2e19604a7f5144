/*
 * Offers one key-store entry, named by the alias given at construction, as the only key for TLS
 * client and server authentication. The constructor reads that entry's certificate to record its
 * public-key algorithm and issuer name. Alias selection then returns the alias only when a
 * requested key type equals that algorithm and, if issuers are given, one of their names equals
 * the recorded issuer. Server-side methods delegate to the client-side ones, and the chain and
 * private-key lookups log a key-store failure and return null.
 */
package dtv.util.net;

import dtv.util.crypto.DtvKeyStore;

import java.net.Socket;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509KeyManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A simple X509KeyManager that uses a single key from a key store.
 */
public class DtvX509KeyManager implements X509KeyManager {

  private static final Logger logger_ = LogManager.getLogger(DtvX509KeyManager.class);

  private final String alias_;

  private final DtvKeyStore ks_;

  private String type_;

  private String issuer_;

  public DtvX509KeyManager(DtvKeyStore argKeystore, String argAlias) {
    ks_ = argKeystore;
    alias_ = argAlias;
    try {
      Certificate c = argKeystore.getCertificate(argAlias);
      // This exception is thrown inside the try, so it is caught below and rewrapped as a bad-key
      // error with this one as its cause.
      if (c == null)
        throw new IllegalArgumentException("no entry for '" + argAlias + "'");
      PublicKey pk = c.getPublicKey();
      type_ = pk.getAlgorithm();
      // The cast assumes an X.509 certificate; if it fails, the ClassCastException is likewise
      // rewrapped as a bad-key error.
      issuer_ = ((X509Certificate)c).getIssuerX500Principal().getName();
    } catch (Exception ex) {
      throw new IllegalArgumentException(argAlias + " has a bad key", ex);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String chooseClientAlias(String[] argKeyType, Principal[] argIssuers, Socket argSocket) {
    if (!Arrays.asList(argKeyType).contains(type_))
      return null;
    // A null issuer list places no limit on the issuer, so only the key type has to match.
    if (argIssuers == null)
      return alias_;
    for (Principal argIssuer : argIssuers) {
      if (issuer_.equals(argIssuer.getName()))
        return alias_;
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String chooseServerAlias(String argKeyType, Principal[] argIssuers, Socket argSocket) {
    return chooseClientAlias(new String[] {argKeyType}, argIssuers, argSocket);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public X509Certificate[] getCertificateChain(String argAlias) {
    try {
      Certificate[] c = ks_.getCertificateChain(argAlias);
      List<X509Certificate> l = new ArrayList<>();
      // Entries in the stored chain that are not X.509 certificates are left out of the returned
      // array.
      for (Certificate element : c) {
        if (element instanceof X509Certificate)
          l.add((X509Certificate)element);
      }
      return l.toArray(new X509Certificate[l.size()]);
    } catch (KeyStoreException ex) {
      logger_.error("CAUGHT EXCEPTION", ex);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getClientAliases(String argKeyType, Principal[] argIssuers) {
    // No socket exists here, so null is passed; chooseClientAlias never reads it.
    String alias = chooseClientAlias(new String[] {argKeyType}, argIssuers, null);
    if (alias == null)
      return new String[] {};
    return new String[] {alias};
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PrivateKey getPrivateKey(String argAlias) {
    try {
      return (PrivateKey)ks_.getKey(argAlias);
    } catch (Exception ex) {
      logger_.error("CAUGHT EXCEPTION", ex);
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getServerAliases(String argKeyType, Principal[] argIssuers) {
    return getClientAliases(argKeyType, argIssuers);
  }

}
