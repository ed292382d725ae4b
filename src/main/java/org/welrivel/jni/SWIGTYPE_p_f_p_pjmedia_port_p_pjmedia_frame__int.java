/*
 * Stores a native address as a long; getCPtr unwraps it and maps null to 0.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_p_pjmedia_port_p_pjmedia_frame__int {
  private long swigCPtr;

  protected SWIGTYPE_p_f_p_pjmedia_port_p_pjmedia_frame__int() {
    this.swigCPtr = 0;
  }

  /**
   * Takes cPtr as is, so 1024 unwraps to 1024.
   */
  protected SWIGTYPE_p_f_p_pjmedia_port_p_pjmedia_frame__int(long cPtr, boolean cMemoryOwn) {
    this.swigCPtr=cPtr;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_pjmedia_port_p_pjmedia_frame__int obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
