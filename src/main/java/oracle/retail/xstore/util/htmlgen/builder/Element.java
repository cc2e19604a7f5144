package oracle.retail.xstore.util.htmlgen.builder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An XHTML element with attributes, kept in the order they were set. Setters return the element itself.
 *
 * @param <T> the element's own type
 */
public abstract class Element<T extends Element<T>> {

  /**
   * @param argText text
   * @return the text with the XML special characters escaped
   */
  protected static String escape(String argText) {
    // The ampersand is replaced first so that the entities added by the later replacements are not
    // escaped twice. Single quotes stay as they are, because openTag always wraps values in double
    // quotes.
    return argText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private final String _name;
  /**
   * Insertion order decides the order of attributes in the output. Setting a name again replaces
   * its value but keeps its first position.
   */
  private final Map<String, String> _attributes = new LinkedHashMap<>();

  /**
   * @param argName the tag name
   */
  protected Element(String argName) {
    _name = argName;
  }

  /**
   * @return the element as XHTML text
   */
  public abstract String getFormattedValue();

  /** @return this element */
  protected abstract T self();

  /**
   * @param argName the attribute
   * @param argValue its value, escaped when written
   * @return this element
   */
  public T setAttribute(AttributeName argName, String argValue) {
    return setAttribute(argName.name(), argValue);
  }

  /**
   * @param argName the attribute name
   * @param argValue its value, escaped when written
   * @return this element
   */
  public T setAttribute(String argName, String argValue) {
    _attributes.put(argName, argValue);
    return self();
  }

  /**
   * @param argValue the {@code alt} attribute
   * @return this element
   */
  public T setAlt(String argValue) {
    return setAttribute("alt", argValue);
  }

  /**
   * @param argValue the {@code class} attribute
   * @return this element
   */
  public T setClass(String argValue) {
    return setAttribute("class", argValue);
  }

  /**
   * @param argValue the {@code src} attribute
   * @return this element
   */
  public T setSrc(String argValue) {
    return setAttribute("src", argValue);
  }

  /**
   * @param argValue the {@code type} attribute
   * @return this element
   */
  public T setType(String argValue) {
    return setAttribute("type", argValue);
  }

  /**
   * @return the start tag's name and attributes, without the closing bracket
   */
  protected String openTag() {
    StringBuilder sb = new StringBuilder("<").append(_name);
    // Values are escaped here, but attribute names are written exactly as given.
    _attributes.forEach((name, value) -> sb.append(' ').append(name).append("=\"").append(escape(value)).append('"'));
    return sb.toString();
  }

  /** @return the tag name */
  protected String getName() {
    return _name;
  }
}
