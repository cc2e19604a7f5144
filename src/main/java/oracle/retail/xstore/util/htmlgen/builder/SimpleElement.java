package oracle.retail.xstore.util.htmlgen.builder;

/**
 * An element with no content, written self-closing.
 */
public class SimpleElement extends Element<SimpleElement> {

  /**
   * @param argName the tag name
   */
  public SimpleElement(String argName) {
    super(argName);
  }

  @Override
  public String getFormattedValue() {
    // There is no end tag, for example {@code <input type="text"/>}.
    return openTag() + "/>";
  }

  @Override
  protected SimpleElement self() {
    return this;
  }
}
