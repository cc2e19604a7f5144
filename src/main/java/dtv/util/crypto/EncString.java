package dtv.util.crypto;

/**
 * A secret held as characters, so it can be handed on without making a String of it.
 */
public final class EncString {

  /**
   * @param argValue the secret's characters; they are copied
   * @return the secret
   */
  public static EncString valueOf(char[] argValue) {
    return new EncString(argValue.clone());
  }

  private final char[] _value;

  private EncString(char[] argValue) {
    _value = argValue;
  }

  /**
   * @return a copy of the secret's characters
   */
  public char[] toCharArray() {
    return _value.clone();
  }
}
