/*
 * Wraps a native address held in a long and read back through getCPtr, which returns 0 when given
 * null.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_p_q_const__pj_stun_nat_detect_result__void {
  private long swigCPtr;

  protected SWIGTYPE_p_f_p_q_const__pj_stun_nat_detect_result__void() {
    this.swigCPtr = 0;
  }

  /**
   * No check is made on cPtr.
   */
  protected SWIGTYPE_p_f_p_q_const__pj_stun_nat_detect_result__void(long cPtr, boolean cMemoryOwn) {
    this.swigCPtr=cPtr;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_q_const__pj_stun_nat_detect_result__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
