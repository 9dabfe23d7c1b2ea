package com.meldelix.gson.internal;

/**
 * Argument checks.
 */
public final class $Gson$Preconditions {

  private $Gson$Preconditions() {
  }

  /**
   * @throws NullPointerException when obj is null
   */
  public static <T> T checkNotNull(T obj) {
    if (obj == null) {
      throw new NullPointerException();
    }
    // Returns the argument so the check can sit inline in an assignment.
    return obj;
  }
}
