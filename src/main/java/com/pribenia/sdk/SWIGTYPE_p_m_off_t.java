/*
 * Wraps a long handle in its own type, stored once and never changed afterward.
 */
package com.pribenia.sdk;

public class SWIGTYPE_p_m_off_t {
  private long cPtr;

  /**
   * The boolean argument is ignored.
   */
  protected SWIGTYPE_p_m_off_t(long cPtr, boolean futureUse) {
    this.cPtr = cPtr;
  }

  protected SWIGTYPE_p_m_off_t() {
    this.cPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_m_off_t obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }
}
