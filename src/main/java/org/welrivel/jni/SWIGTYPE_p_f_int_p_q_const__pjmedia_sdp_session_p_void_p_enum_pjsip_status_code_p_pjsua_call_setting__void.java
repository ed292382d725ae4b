/*
 * Wraps a native address as a long; the no-argument constructor sets it to 0, and the two-argument
 * one takes the given address.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_p_q_const__pjmedia_sdp_session_p_void_p_enum_pjsip_status_code_p_pjsua_call_setting__void {
  private long swigCPtr;

  protected SWIGTYPE_p_f_int_p_q_const__pjmedia_sdp_session_p_void_p_enum_pjsip_status_code_p_pjsua_call_setting__void() {
    this.swigCPtr = 0;
  }

  protected SWIGTYPE_p_f_int_p_q_const__pjmedia_sdp_session_p_void_p_enum_pjsip_status_code_p_pjsua_call_setting__void(long cPtr, boolean cMemoryOwn) {
    this.swigCPtr=cPtr;
  }

  /**
   * Null and a wrapper holding 0 both unwrap to 0.
   */
  protected static long getCPtr(SWIGTYPE_p_f_int_p_q_const__pjmedia_sdp_session_p_void_p_enum_pjsip_status_code_p_pjsua_call_setting__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
