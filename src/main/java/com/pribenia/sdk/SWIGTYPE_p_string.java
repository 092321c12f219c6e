/*
 * Carries a long handle set at construction, returned by getCPtr, with 0 for null.
 */
package com.pribenia.sdk;

public class SWIGTYPE_p_string {
  private long cPtr;

  /**
   * The second argument has no effect on the stored value.
   */
  protected SWIGTYPE_p_string(long cPtr, boolean futureUse) {
    this.cPtr = cPtr;
  }

  protected SWIGTYPE_p_string() {
    this.cPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_string obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }
}
