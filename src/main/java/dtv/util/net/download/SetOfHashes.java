package dtv.util.net.download;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

/**
 * Class for calculating several hashes (or checksum) in parallel. Uses Commons Codec {@link DigestUtils}. Hashes supported:
 * <ul>
 * <li>MD2 (message digest algorithm)</li>
 * <li>MD5 (message digest algorithm) (default)</li>
 * <li>SHA-1 (Secure Hash Algorithm 1)</li>
 * <li>SHA-256 (Secure Hash Algorithm 256)</li>
 * <li>SHA-384 (Secure Hash Algorithm 384)</li>
 * <li>SHA-512 (Secure Hash Algorithm 512) (default)</li>
 * </ul>
 */
public class SetOfHashes implements IFileHashes {

  private static final long serialVersionUID = 1L;

  private static final String[] DEFAULT_ALGOS = { "SHA-512", "MD5" };


  /**
   * Each name must be one of the algorithms accepted by makeMessageDigest; an unknown name fails
   * here with IllegalArgumentException rather than later during hashing.
   */
  public static SetOfHashes forAlgorithms(String... argMessageDigestAlgorithms) {
    return new SetOfHashes(argMessageDigestAlgorithms);
  }


  /**
   * Maps an algorithm name to a fresh digest instance, so each SetOfHashes owns its own digests
   * and updating one never affects another.
   */
  private static MessageDigest makeMessageDigest(String argMessageDigestAlgorithm) {
    switch (argMessageDigestAlgorithm) {
      case "MD5":
        return DigestUtils.getMd5Digest();
      case "SHA-512":
        return DigestUtils.getSha512Digest();
      case "SHA-1":
        return DigestUtils.getSha1Digest();
      case "MD2":
        return DigestUtils.getMd2Digest();
      case "SHA-256":
        return DigestUtils.getSha256Digest();
      case "SHA-384":
        return DigestUtils.getSha384Digest();
    }
    throw new IllegalArgumentException("unsupported message digest algorithm " + argMessageDigestAlgorithm);
  }

  private final Map<String, String> _hashes = new HashMap<>();
  /**
   * Insertion order decides the nesting order of wrapped streams; every digest still sees the same
   * bytes, so order does not change any hash value. Digests are not serializable: a serialized set carries its
   * hash values only.
   */
  private final transient Map<String, MessageDigest> _digests = new LinkedHashMap<>();
  /**
   * Moves INITIAL to COMPUTING on the first update or wrap, and COMPUTING to COMPLETED on the
   * first hash read; only reset returns to INITIAL.
   */
  private State _state = State.INITIAL;

  public SetOfHashes() {
    this(DEFAULT_ALGOS);
  }


  protected SetOfHashes(String[] argMessageDigestAlgorithms) {
    for (String algorithm : argMessageDigestAlgorithms) {
      _digests.put(algorithm, makeMessageDigest(algorithm));
    }
  }


  /**
   * @return a map from message digest algorithm to hash value
   * @see #getHash(String)
   */
  public Map<String, String> asMap() {
    // Reading the hashes ends computation: any later wrap or update throws until reset.
    finalizeHashes();
    return Collections.unmodifiableMap(_hashes);
  }


  /**
   * @param argType message digest algorithm
   * @return the hash value in hexadecimal format
   * @see #asMap()
   */
  @Override
  public String getHash(String argType) {
    finalizeHashes();
    // Null for an algorithm not in this set, and also null while still INITIAL, because nothing
    // has been finalized yet.
    return _hashes.get(argType);
  }


  /** reset digests */
  public void reset() {
    // Clears any partial digest state, so bytes fed before reset do not leak into the next hashes.
    _digests.values().forEach(MessageDigest::reset);
    _state = State.INITIAL;
    _hashes.clear();
  }


  /**
   * update message digests; only allowed once until {@link #reset()}
   * @param argBytes input for message digests
   * @throws IOException
   */
  public void update(byte[] argBytes) throws IOException {
    // A second update before reset would mix two inputs into one hash, so it is rejected.
    if (_state != State.INITIAL) {
      throw new IllegalStateException(_state.toString());
    }
    // Wrap would also set COMPUTING; it is set here first so the state check and the transition
    // happen together.
    _state = State.COMPUTING;
    try (
        InputStream in = new ByteArrayInputStream(argBytes);
        OutputStream out = wrap(NullOutputStream.NULL_OUTPUT_STREAM)) {
      // The bytes are discarded; copying only drives them through the digest streams.
      IOUtils.copy(in, out);
    }
  }


  /**
   * update message digests; only allowed once until {@link #reset()}
   * @param argFile input for message digests
   * @throws IOException
   */
  public void update(File argFile) throws IOException {
    if (_state != State.INITIAL) {
      throw new IllegalStateException(_state.toString());
    }
    _state = State.COMPUTING;
    try (
        InputStream in = new FileInputStream(argFile);
        OutputStream out = wrap(NullOutputStream.NULL_OUTPUT_STREAM)) {
      IOUtils.copy(in, out);
    }
  }


  /**
   * @param argType message digest algorithm
   * @param argHash hexadecimal hash value
   * @return true if verification succeed
   */
  public boolean verify(String argType, String argHash) {
    // Hex from Commons Codec is lower case, so an upper-case expected hash does not match. A null
    // argHash throws NullPointerException.
    return argHash.equals(getHash(argType));
  }


  /**
   * wraps an input stream so all read bytes passed through all message digests
   * @param argIn input stream
   * @return wrapped input stream
   */
  public InputStream wrap(InputStream argIn) {
    // Wrapping is allowed again while COMPUTING, so several streams can feed the same digests in
    // sequence.
    if (_state == State.COMPLETED) {
      throw new IllegalStateException(_state.toString());
    } else if (_state == State.INITIAL) {
      _state = State.COMPUTING;
    }

    InputStream result = argIn;
    for (MessageDigest messageDigest : _digests.values()) {
      // Each layer updates one digest, so with the defaults a read passes through both SHA-512 and
      // MD5.
      result = new DigestInputStream(result, messageDigest);
    }
    return result;
  }


  /**
   * wraps an output stream so all written bytes passed through all message digests
   * @param argOut output stream
   * @return wrapped output stream
   */
  public OutputStream wrap(OutputStream argOut) {
    if (_state == State.COMPLETED) {
      throw new IllegalStateException(_state.toString());
    } else if (_state == State.INITIAL) {
      _state = State.COMPUTING;
    }

    OutputStream result = argOut;
    for (MessageDigest messageDigest : _digests.values()) {
      result = new DigestOutputStream(result, messageDigest);
    }
    return result;
  }


  /** Serializing reads the hashes, as {@link #getHash(String)} does, so the hash values are written. */
  private void writeObject(ObjectOutputStream argOut) throws IOException {
    finalizeHashes();
    argOut.defaultWriteObject();
  }


  private void finalizeHashes() {
    // Runs once: digest() resets each MessageDigest, so calling it again would return the hash of
    // empty input.
    if (_state == State.COMPUTING) {
      _state = State.COMPLETED;
      _digests.forEach((algo, md) -> _hashes.put(algo, Hex.encodeHexString(md.digest())));
    }
  }

  private enum State {
    INITIAL, COMPUTING, COMPLETED;
  }
}
