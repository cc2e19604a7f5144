package dtv.util.password;

import dtv.util.crypto.EncString;

/**
 * Hands out a password when it is needed.
 */
@FunctionalInterface
public interface IPasswordHolder {

  /** @return the password */
  EncString getPassword();
}
