/*
 * Opaque holder for a native address stored in a long; the protected constructors set it and the
 * protected static getCPtr returns it.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_void_enum_pjsip_status_code_p_q_const__pj_str_t__void {
  private long swigCPtr;

  protected SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_void_enum_pjsip_status_code_p_q_const__pj_str_t__void() {
    this.swigCPtr = 0;
  }

  protected SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_void_enum_pjsip_status_code_p_q_const__pj_str_t__void(long cPtr, boolean cMemoryOwn) {
    this.swigCPtr=cPtr;
  }

  /**
   * For example, getCPtr(null) gives 0, while a wrapper made with cPtr 8192 gives 8192.
   */
  protected static long getCPtr(SWIGTYPE_p_f_int_p_q_const__pj_str_t_p_q_const__pj_str_t_p_void_enum_pjsip_status_code_p_q_const__pj_str_t__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
