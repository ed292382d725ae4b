/*
 * Opaque wrapper around a native address held in a long and unwrapped by the static getCPtr.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_q_const__pjsua_med_tp_state_info__int {
  private long swigCPtr;

  protected SWIGTYPE_p_f_int_p_q_const__pjsua_med_tp_state_info__int() {
    this.swigCPtr = 0;
  }

  protected SWIGTYPE_p_f_int_p_q_const__pjsua_med_tp_state_info__int(long cPtr, boolean cMemoryOwn) {
    this.swigCPtr=cPtr;
  }

  /**
   * Being static lets it accept null, in which case it returns 0.
   */
  protected static long getCPtr(SWIGTYPE_p_f_int_p_q_const__pjsua_med_tp_state_info__int obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
