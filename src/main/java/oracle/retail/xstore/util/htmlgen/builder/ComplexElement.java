package oracle.retail.xstore.util.htmlgen.builder;

import java.util.ArrayList;
import java.util.List;

/**
 * An element with text or child elements.
 */
public class ComplexElement extends Element<ComplexElement> {

  private final List<Element<?>> _children = new ArrayList<>();
  private String _text = "";

  /**
   * @param argName the tag name
   */
  public ComplexElement(String argName) {
    super(argName);
  }

  /**
   * Appends children; a child added twice is written twice.
   *
   * @param argChildren the children
   * @return this element
   */
  public ComplexElement addChild(Element<?>... argChildren) {
    _children.addAll(List.of(argChildren));
    return this;
  }

  /**
   * @param argText the text, escaped when written
   * @return this element
   */
  public ComplexElement setText(String argText) {
    return setTrustedText(escape(argText));
  }

  /**
   * @param argText the text, written as given
   * @return this element
   */
  public ComplexElement setTrustedText(String argText) {
    _text = argText;
    return this;
  }

  @Override
  public String getFormattedValue() {
    StringBuilder sb = new StringBuilder(openTag()).append('>').append(_text);
    _children.forEach(child -> sb.append(child.getFormattedValue()));
    return sb.append("</").append(getName()).append('>').toString();
  }

  @Override
  protected ComplexElement self() {
    return this;
  }
}
