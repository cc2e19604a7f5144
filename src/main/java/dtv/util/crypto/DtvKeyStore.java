package dtv.util.crypto;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A key store read from a file, JKS or PKCS12 as the file tells.
 */
public class DtvKeyStore {

  /**
   * Loads a key store, detecting its type from the file.
   *
   * @param argPath the key store file
   * @param argPassword the store's password; may be null for a trust store
   * @return the loaded key store
   * @throws DtvKeyStoreException if the file cannot be read as a key store
   */
  public static DtvKeyStore load(String argPath, char[] argPassword) throws DtvKeyStoreException {
    try {
      return new DtvKeyStore(KeyStore.getInstance(new File(argPath), argPassword), argPassword);
    } catch (Exception ex) {
      throw new DtvKeyStoreException("cannot load key store " + argPath, ex);
    }
  }

  private final KeyStore _keyStore;
  private final char[] _password;

  private DtvKeyStore(KeyStore argKeyStore, char[] argPassword) {
    _keyStore = argKeyStore;
    _password = argPassword == null ? null : argPassword.clone();
  }

  /**
   * @param argAlias the entry's alias
   * @return the entry's certificate, or null if there is none
   * @throws KeyStoreException if the store cannot be read
   */
  public Certificate getCertificate(String argAlias) throws KeyStoreException {
    return _keyStore.getCertificate(argAlias);
  }

  /**
   * @param argAlias the entry's alias
   * @return the entry's certificate chain, or null if there is none
   * @throws KeyStoreException if the store cannot be read
   */
  public Certificate[] getCertificateChain(String argAlias) throws KeyStoreException {
    return _keyStore.getCertificateChain(argAlias);
  }

  /**
   * @param argAlias the entry's alias
   * @return the entry's key, recovered with the store's password
   * @throws GeneralSecurityException if the key cannot be recovered
   */
  public Key getKey(String argAlias) throws GeneralSecurityException {
    return _keyStore.getKey(argAlias, _password);
  }

  /**
   * @return the X509 certificates of the trusted-certificate entries
   */
  public Collection<X509Certificate> getTrustedCerts() {
    Collection<X509Certificate> result = new ArrayList<>();
    try {
      for (String alias : Collections.list(_keyStore.aliases())) {
        Certificate cert = _keyStore.getCertificate(alias);
        if (_keyStore.isCertificateEntry(alias) && cert instanceof X509Certificate) {
          result.add((X509Certificate) cert);
        }
      }
    } catch (KeyStoreException ex) {
      throw new IllegalStateException(ex);
    }
    return result;
  }
}
