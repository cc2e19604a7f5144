package dtv.util.crypto;

/**
 * Thrown when a key store cannot be loaded.
 */
public class DtvKeyStoreException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param argMessage what failed
   * @param argCause the underlying failure
   */
  public DtvKeyStoreException(String argMessage, Throwable argCause) {
    super(argMessage, argCause);
  }
}
