package dtv.util.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers.
 */
public final class DomUtils {

  /**
   * Parses XML text into a namespace-aware DOM document.
   *
   * @param argXml the XML text
   * @return the document
   * @throws ParserConfigurationException if no parser can be made
   * @throws SAXException if the text is not well-formed
   * @throws IOException if the text cannot be read
   */
  public static Document parseXml(String argXml) throws ParserConfigurationException, SAXException, IOException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(argXml)));
  }

  /**
   * Serializes a document.
   *
   * @param argDocument the document
   * @param argPretty true to indent the output
   * @return the XML text
   * @throws TransformerException if the document cannot be serialized
   */
  public static String transformToString(Document argDocument, boolean argPretty) throws TransformerException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, argPretty ? "yes" : "no");
    StringWriter out = new StringWriter();
    transformer.transform(new DOMSource(argDocument), new StreamResult(out));
    return out.toString();
  }

  private DomUtils() {
  }
}
