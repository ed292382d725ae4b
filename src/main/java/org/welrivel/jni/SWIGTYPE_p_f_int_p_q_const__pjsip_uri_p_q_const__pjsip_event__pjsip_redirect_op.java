/*
 * Stores a native address in a long and returns it through getCPtr, giving 0 when the wrapper is
 * null.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_q_const__pjsip_uri_p_q_const__pjsip_event__pjsip_redirect_op {
  private long swigCPtr;

  protected SWIGTYPE_p_f_int_p_q_const__pjsip_uri_p_q_const__pjsip_event__pjsip_redirect_op() {
    this.swigCPtr = 0;
  }

  /**
   * A long is wide enough to hold a 64-bit address without loss.
   */
  protected SWIGTYPE_p_f_int_p_q_const__pjsip_uri_p_q_const__pjsip_event__pjsip_redirect_op(long cPtr, boolean cMemoryOwn) {
    this.swigCPtr=cPtr;
  }

  protected static long getCPtr(SWIGTYPE_p_f_int_p_q_const__pjsip_uri_p_q_const__pjsip_event__pjsip_redirect_op obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
