/*
 * Keeps a native address as a long; getCPtr returns it, or 0 when passed null, so null stands for
 * no address.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_pj_ice_sess_options {
    private long swigCPtr;

    protected SWIGTYPE_p_pj_ice_sess_options() {
        swigCPtr = 0;
    }

    protected SWIGTYPE_p_pj_ice_sess_options(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(SWIGTYPE_p_pj_ice_sess_options obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
