/*
 * Each instance keeps address 0, since nothing else sets the field, so getCPtr always returns 0.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_p_void__void {
  private long swigCPtr = 0;

  protected SWIGTYPE_p_f_p_void__void() {}

  protected static long getCPtr(SWIGTYPE_p_f_p_void__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
