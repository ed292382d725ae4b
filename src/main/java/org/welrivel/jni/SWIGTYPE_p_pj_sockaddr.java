/*
 * Holds the address of a native pj_sockaddr as a long. getCPtr returns that address, or 0 for a
 * null wrapper.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_pj_sockaddr {
    private long swigCPtr;

    protected SWIGTYPE_p_pj_sockaddr() {
        swigCPtr = 0;
    }

    protected SWIGTYPE_p_pj_sockaddr(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(SWIGTYPE_p_pj_sockaddr obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
