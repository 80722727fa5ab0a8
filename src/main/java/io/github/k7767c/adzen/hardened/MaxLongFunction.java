/*
 * Returns the larger of two Long values. A null argument throws NullPointerException on unboxing.
 */
package io.github.k7767c.adzen.hardened;

public final class MaxLongFunction implements java.util.function.BiFunction<Long, Long, Long> {
  @Override public final Long apply(Long left,Long right){return Math.max(left,right);}
}
