package dtv.util.security;

/**
 * Gives the credentials stored for a service. The application that uses the library implements it.
 */
public interface ICredentialProvider {

  /**
   * @param argServiceId the service
   * @return the stored credentials, or null if none are stored
   */
  ServiceCredentials getCredentials(String argServiceId);

  /**
   * A user name and password, each either plain or encrypted.
   */
  class ServiceCredentials {
    private final String _userName;
    private final String _password;

    /**
     * @param argUserName the user name
     * @param argPassword the password
     */
    public ServiceCredentials(String argUserName, String argPassword) {
      _userName = argUserName;
      _password = argPassword;
    }

    /** @return the user name */
    public String getUserName() {
      return _userName;
    }

    /** @return the password */
    public String getPassword() {
      return _password;
    }
  }
}
