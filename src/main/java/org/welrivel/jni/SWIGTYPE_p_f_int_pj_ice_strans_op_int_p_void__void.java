/*
 * Keeps a native address as a long so it can be passed around this package; getCPtr unwraps it.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_pj_ice_strans_op_int_p_void__void {
  private long swigCPtr;

  protected SWIGTYPE_p_f_int_pj_ice_strans_op_int_p_void__void() {
    this.swigCPtr = 0;
  }

  protected SWIGTYPE_p_f_int_pj_ice_strans_op_int_p_void__void(long cPtr, boolean cMemoryOwn) {
    this.swigCPtr=cPtr;
  }

  /**
   * Null gives 0 rather than an exception.
   */
  protected static long getCPtr(SWIGTYPE_p_f_int_pj_ice_strans_op_int_p_void__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
