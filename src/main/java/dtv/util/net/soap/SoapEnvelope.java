package dtv.util.net.soap;

import dtv.util.xml.DomUtils;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Class representing a SOAPEnvelope, containing the content of the soap envelope.
 *
 */
public class SoapEnvelope {
  /** xsi xml namespace attribute */
  public static final String XSI_NAMESPACE_ATTRIBUTE = "xmlns:xsi";
  /** xsd xml namespace attribute */
  public static final String XSD_NAMESPACE_ATTRIBUTE = "xmlns:xsd";

  /**
   * Held by reference, not copied: changes made through getContent() show up in later string
   * dumps.
   */
  private final Document _content;

  /**
   * Create a SoapEnvelope from a DOM document
   *
   * @param argContent the document to use as the envelope content
   * @return new SoapEnvelope instance
   */
  public static SoapEnvelope createEnvelope(Document argContent) {
    // Unlike the String overload, the document is used as given with no namespace declarations
    // added.
    return new SoapEnvelope(argContent);
  }


  /**
   * Create a SoapEnvelope from a SOAP message.
   *
   * @param argContent to parse
   * @return SoapEnvelope
   * @exception SAXException if problem occurs
   * @exception IOException if trouble occurs
   */
  public static SoapEnvelope createEnvelope(
      String argContent)
      throws SAXException, IOException {
    // Only parser setup failures are converted here; parse errors and read errors propagate
    // unchanged as SAXException and IOException.
    try {
      // Parse the XML from the SOAP string content into
      // a Document
      Document doc = DomUtils.parseXml(argContent);

      // Add the xsi and xsd namespace declarations to the
      // root element if they are missing
      Element rootElement = doc.getDocumentElement();
      // getAttribute returns an empty string, not null, when the attribute is absent, so isEmpty()
      // is the presence test; an existing declaration is never overwritten.
      if (rootElement.getAttribute(XSI_NAMESPACE_ATTRIBUTE).isEmpty()) {
        rootElement.setAttribute(
            XSI_NAMESPACE_ATTRIBUTE,
            "http://www.w3.org/2001/XMLSchema-instance");
      }
      if (rootElement.getAttribute(XSD_NAMESPACE_ATTRIBUTE).isEmpty()) {
        rootElement.setAttribute(
            XSD_NAMESPACE_ATTRIBUTE,
            "http://www.w3.org/2001/XMLSchema");
      }

      // Return a SOAP envelope with the parsed XML
      return new SoapEnvelope(doc);
    } catch (ParserConfigurationException ex) {
      // Wrapped so callers only handle the declared SAX and IO exceptions.
      throw new SAXException(ex);
    }
  }

  /**
   * Instantiate a soap envelope with the given DOM document.
   *
   * @param argContent the soap content
   */
  protected SoapEnvelope(Document argContent) {
    _content = argContent;
  }

  /**
   * Get the soap content document.
   *
   * @return the DOM document representing the soap content
   */
  public Document getContent() {
    return _content;
  }

  /**
   * Dump the soap envelope content to a string with pretty print
   *
   * @return envelope content
   * @exception TransformerException if transformation has problems
   * @exception IOException if write causes problems
   */
  public String getContentAsPrettyString() throws TransformerException, IOException {
    return DomUtils.transformToString(_content, true);
  }

  /**
   * Dump the soap envelope content to a string.
   *
   * @return envelope content
   * @exception TransformerException if transformation has problems
   * @exception IOException if write causes problems
   */
  public String getContentAsString() throws TransformerException, IOException {
    return DomUtils.transformToString(_content, false);
  }
}
