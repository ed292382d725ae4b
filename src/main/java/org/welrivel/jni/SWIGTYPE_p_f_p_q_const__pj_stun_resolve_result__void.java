/*
 * Only a no-argument constructor exists, so every instance holds address 0 and getCPtr returns 0
 * for any argument, null or not.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_p_q_const__pj_stun_resolve_result__void {
  private long swigCPtr = 0;

  protected SWIGTYPE_p_f_p_q_const__pj_stun_resolve_result__void() {}

  protected static long getCPtr(SWIGTYPE_p_f_p_q_const__pj_stun_resolve_result__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
