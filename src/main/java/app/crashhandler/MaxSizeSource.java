/*
 * Gives callers a fixed maximum size through an instance getter.
 */
package app.crashhandler;

public final class MaxSizeSource {
  /** 2^30 - 1. */
  private static final int MAX_SIZE = 1073741823;

  public int getMaxSize() {
    return MAX_SIZE;
  }
}
