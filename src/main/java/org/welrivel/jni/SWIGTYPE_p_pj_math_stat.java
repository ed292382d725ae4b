/*
 * Wraps one native address in a long field that only the constructors set; getCPtr reads it and
 * maps null to 0.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_pj_math_stat {
    private long swigCPtr;

    protected SWIGTYPE_p_pj_math_stat() {
        swigCPtr = 0;
    }

    protected SWIGTYPE_p_pj_math_stat(long cPtr, boolean cMemoryOwn) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(SWIGTYPE_p_pj_math_stat obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
