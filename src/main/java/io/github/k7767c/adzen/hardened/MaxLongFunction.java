package io.github.k7767c.adzen.hardened;

public final class MaxLongFunction implements java.util.function.BiFunction {
  /**
   * Both arguments must be non-null Long, or unboxing throws; returns the larger.
   */
  @Override public final Object apply(Object left,Object right){return Math.max((Long)left,(Long)right);}
}
