/*
 * Keeps a native pjmedia_rtcp_sdes pointer for handing back to native calls. The default
 * constructor stores 0, and getCPtr returns 0 for null.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_pjmedia_rtcp_sdes {
    private long swigCPtr;

    protected SWIGTYPE_p_pjmedia_rtcp_sdes() {
        swigCPtr = 0;
    }

    protected SWIGTYPE_p_pjmedia_rtcp_sdes(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(SWIGTYPE_p_pjmedia_rtcp_sdes obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
