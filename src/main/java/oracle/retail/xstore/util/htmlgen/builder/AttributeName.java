package oracle.retail.xstore.util.htmlgen.builder;

/**
 * Attribute names that have a constant.
 */
public enum AttributeName {
  href, onclick;
}
