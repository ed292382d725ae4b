/*
 * Opaque wrapper for a native address in a long; protected members restrict creating and
 * unwrapping to this package and subclasses.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_p_pjmedia_port {
    private long swigCPtr;

    protected SWIGTYPE_p_p_pjmedia_port() {
        swigCPtr = 0;
    }

    protected SWIGTYPE_p_p_pjmedia_port(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(SWIGTYPE_p_p_pjmedia_port obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
