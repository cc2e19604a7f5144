package oracle.retail.xstore.util.htmlgen.builder;

/**
 * Makes XHTML elements.
 */
public final class ElementFactory {

  /** @return a new {@code a} element */
  public static ComplexElement a() {
    return customElement("a");
  }

  /** @return a new {@code body} element */
  public static ComplexElement body() {
    return customElement("body");
  }

  /**
   * @param argName the tag name
   * @return an element with that name that may hold text or children
   */
  public static ComplexElement customElement(String argName) {
    // Every element-with-content factory goes through here. The tag name is written as given,
    // without escaping.
    return new ComplexElement(argName);
  }

  /** @return a new {@code h1} element */
  public static ComplexElement h1() {
    return customElement("h1");
  }

  /** @return a new {@code head} element */
  public static ComplexElement head() {
    return customElement("head");
  }

  /** @return a new {@code html} element */
  public static ComplexElement html() {
    return customElement("html");
  }

  /** @return a new {@code input} element */
  public static SimpleElement input() {
    // input is the only element here built as a SimpleElement, so it is always written as a
    // self-closing tag.
    return new SimpleElement("input");
  }

  /** @return a new {@code style} element */
  public static ComplexElement style() {
    return customElement("style");
  }

  /** @return a new {@code td} element */
  public static ComplexElement td() {
    return customElement("td");
  }

  /** @return a new {@code th} element */
  public static ComplexElement th() {
    return customElement("th");
  }

  /** @return a new {@code title} element */
  public static ComplexElement title() {
    return customElement("title");
  }

  /** @return a new {@code tr} element */
  public static ComplexElement tr() {
    return customElement("tr");
  }

  /**
   * No instances; only the static factories are used.
   */
  private ElementFactory() {
  }
}
