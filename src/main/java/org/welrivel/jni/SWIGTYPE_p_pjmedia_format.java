/*
 * Wraps a native pjmedia_format address that Java code only passes along. The no-argument form
 * holds 0, and getCPtr maps null to 0.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_pjmedia_format {
    private long swigCPtr;

    protected SWIGTYPE_p_pjmedia_format() {
        swigCPtr = 0;
    }

    protected SWIGTYPE_p_pjmedia_format(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(SWIGTYPE_p_pjmedia_format obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
