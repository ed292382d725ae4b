/*
 * Holds a native address as a long; instances start at 0 or take cPtr, and getCPtr unwraps them,
 * with null giving 0.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_pj_pool_block {
    private long swigCPtr;

    protected SWIGTYPE_p_pj_pool_block() {
        swigCPtr = 0;
    }

    protected SWIGTYPE_p_pj_pool_block(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(SWIGTYPE_p_pj_pool_block obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
