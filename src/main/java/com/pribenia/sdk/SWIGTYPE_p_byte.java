/*
 * Holds a long handle as a typed object that only getCPtr reads back.
 */
package com.pribenia.sdk;

public class SWIGTYPE_p_byte {
  private long cPtr;

  protected SWIGTYPE_p_byte(long cPtr, boolean futureUse) {
    this.cPtr = cPtr;
  }

  protected SWIGTYPE_p_byte() {
    this.cPtr = 0;
  }

  /**
   * Null yields 0, the same value the no-argument constructor stores.
   */
  protected static long getCPtr(SWIGTYPE_p_byte obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }
}
