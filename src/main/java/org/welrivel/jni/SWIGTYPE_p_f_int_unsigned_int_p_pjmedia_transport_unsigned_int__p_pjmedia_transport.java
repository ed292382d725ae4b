/*
 * Wraps a native address in a long so it can be passed opaquely between Java and native calls;
 * protected members limit creation and unwrapping to this package and subclasses.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_int_unsigned_int_p_pjmedia_transport_unsigned_int__p_pjmedia_transport {
  private long swigCPtr;

  protected SWIGTYPE_p_f_int_unsigned_int_p_pjmedia_transport_unsigned_int__p_pjmedia_transport() {
    this.swigCPtr = 0;
  }

  protected SWIGTYPE_p_f_int_unsigned_int_p_pjmedia_transport_unsigned_int__p_pjmedia_transport(long cPtr, boolean cMemoryOwn) {
    this.swigCPtr=cPtr;
  }

  protected static long getCPtr(SWIGTYPE_p_f_int_unsigned_int_p_pjmedia_transport_unsigned_int__p_pjmedia_transport obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
