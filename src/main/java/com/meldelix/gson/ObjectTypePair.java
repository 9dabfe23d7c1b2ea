package com.meldelix.gson;

import java.lang.reflect.Type;

/**
 * An object together with the type it is seen under, as MemoryRefStack keeps them.
 */
final class ObjectTypePair {

  private final Object obj;
  final Type type;

  /**
   * Neither argument is checked; both may be null.
   */
  ObjectTypePair(Object obj, Type type) {
    this.obj = obj;
    this.type = type;
  }

  Object getObject() {
    return obj;
  }
}
