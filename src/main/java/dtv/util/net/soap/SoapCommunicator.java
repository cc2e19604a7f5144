package dtv.util.net.soap;

import dtv.util.net.HttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.mail.internet.MimeUtility;
import javax.xml.transform.TransformerException;

/**
 * SOAPCommunicator does the sending and receiving of SOAP envelopes.
 *
 */
public class SoapCommunicator extends HttpClient {
  /** the soap action header field */
  public static final String HEADER_SOAP_ACTION = "SOAPAction";

  /**
   * Constructor
   * @param argUrl The URL to point to
   */
  public SoapCommunicator(URL argUrl) {
    super(argUrl);
  }

  /**
   * Posts the content of a SOAP envelope to the url and returns the response.
   *
   * @param argEnvelope the envelope that will be sent to the url
   * @param sendAsPrettyPrint indicates if the envelope should be sent as pretty-print
   * @return the response data
   * @throws IOException if trouble occurs
   * @throws TransformerException if transformation has problems
   */
  public String sendAndReceive(SoapEnvelope argEnvelope, boolean sendAsPrettyPrint)
      throws IOException, TransformerException {

    // The pretty form adds indentation whitespace to the body, so the receiver must tolerate
    // whitespace between elements; the plain form keeps the serialized text compact.
    String envelopeContent = sendAsPrettyPrint ? argEnvelope.getContentAsPrettyString() : argEnvelope.getContentAsString();
    return post(envelopeContent);
  }

  /**
   * Set the content type header
   *
   * @param urlConnection the URL connection
   */
  protected void setContentType(HttpURLConnection urlConnection) {
    // MimeUtility maps the Java charset name to its MIME name, so the header names a charset the
    // server recognizes rather than a JVM-specific alias.
    String charset = MimeUtility.mimeCharset(getRequestEncoding().name());
    String contentTypeValue = "text/xml;charset=" + charset;
    urlConnection.addRequestProperty("Content-Type", contentTypeValue);
  }

  /** Adds the content type and SOAP action headers to the inherited ones. */
  @Override
  protected void setHeaderFields(HttpURLConnection urlConnection) {
    // Inherited headers go first; the content type and SOAP action are added after them with
    // addRequestProperty, which appends rather than replaces.
    super.setHeaderFields(urlConnection);
    setContentType(urlConnection);
    // Every request carries the same fixed action value regardless of the envelope content.
    urlConnection.addRequestProperty(HEADER_SOAP_ACTION, "/soap");
  }
}
