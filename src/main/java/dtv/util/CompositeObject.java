package dtv.util;

/**
 * Holders of several values.
 */
public final class CompositeObject {

  /**
   * A pair of values.
   *
   * @param <A> the type of the first value
   * @param <B> the type of the second value
   */
  public static class TwoPiece<A, B> {
    private final A _a;
    private final B _b;

    /**
     * @param argA the first value
     * @param argB the second value
     */
    public TwoPiece(A argA, B argB) {
      _a = argA;
      _b = argB;
    }

    /** @return the first value */
    public A a() {
      return _a;
    }

    /** @return the second value */
    public B b() {
      return _b;
    }
  }

  private CompositeObject() {
  }
}
