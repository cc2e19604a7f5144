/*
 * Servlet filter that guards requests with HTTP Basic authentication against one stored service
 * credential. init must run first: it takes the root Spring application context from the servlet
 * context and gets the credential provider bean, which doFilter then uses on every request.
 * doFilter decodes the Authorization header, loads the credentials for a fixed service id,
 * decrypts the stored user and password when they are encrypted, and passes the request down the
 * chain only when both match; otherwise the response is a 401.
 */
package dtv.util.net.filter;

import dtv.util.crypto.DtvDecrypter;
import dtv.util.crypto.IDtvDecrypter;
import dtv.util.security.ICredentialProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.context.WebApplicationContext;

public class XstBasicAuthFilter implements Filter {

  private static final Logger LOG = LogManager.getLogger();

  private ICredentialProvider _credentialProvider;

  @Override
  public void destroy() {
    // Purpousfully blank.
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
      FilterChain filterChain) throws IOException, ServletException {

    String authHeader = ((HttpServletRequest) servletRequest).getHeader("Authorization");

    // With no header at all, the response carries a WWW-Authenticate challenge so a browser
    // prompts for credentials; a header that fails later gets a bare 401 without the challenge.
    if (authHeader == null) {
      LOG.debug("Authorization header not received from [{}], sending WWW-Authenticate header.",
          servletRequest.getRemoteAddr());
      ((HttpServletResponse) servletResponse).setHeader("WWW-Authenticate", "BASIC realm=XstExtStore");
      ((HttpServletResponse) servletResponse).sendError(401);
      return;
    }

    // Takes the token after the first space, so "Basic dTpw" yields the text "u:p"; new String
    // without a charset decodes with the platform default.
    String decoded = new String(Base64.getDecoder().decode(authHeader.split(" ")[1]));
    // For a decoded "u:p:q", user is "u" and pass is "p:q".
    String user = decoded.split(":")[0];
    // the password itself may contain colons
    String pass = decoded.split(":", 2)[1];

    String extStoreServiceId = "EXTENSION_STORE";
    ICredentialProvider.ServiceCredentials creds = _credentialProvider.getCredentials(extStoreServiceId);
    // Absent credentials fail the request with an exception instead of a 401, so the client is not
    // asked to retry.
    if (creds == null) {
      throw new RuntimeException("Missing service credentials for " + extStoreServiceId + "; cannot accept websocket connection.");
    } else {
      // Both stored values go through the decrypter named "config" before they are compared with
      // the header values.
      IDtvDecrypter decrypter = DtvDecrypter.getInstance("config");
      String userFromDb = decrypter.decryptIfEncrypted(creds.getUserName());
      String passFromDb = decrypter.decryptIfEncrypted(creds.getPassword());

      // The password is compared in constant time, so the time taken tells nothing of the stored one.
      if (user.equals(userFromDb) && passFromDb != null
          && MessageDigest.isEqual(pass.getBytes(StandardCharsets.UTF_8), passFromDb.getBytes(StandardCharsets.UTF_8))) {
        LOG.debug("Authorization success from [{}].", servletRequest.getRemoteAddr());
        filterChain.doFilter(servletRequest, servletResponse);
        return;
      }
    }

    // Reached only when the user or the password does not match the stored ones.
    LOG.error("Authorization failure from [{}].", servletRequest.getRemoteAddr());
    ((HttpServletResponse) servletResponse).sendError(401);
  }

  @Override
  public void init(FilterConfig argConfig) {
    // Requires the Spring root web application context to be registered in the servlet context
    // before this filter is initialized.
    ConfigurableApplicationContext appContext = (ConfigurableApplicationContext) argConfig.getServletContext()
        .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
    _credentialProvider = appContext.getBean("serviceCredentialProvider", ICredentialProvider.class);
  }
}
