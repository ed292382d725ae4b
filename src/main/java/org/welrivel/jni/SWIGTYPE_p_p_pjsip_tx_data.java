/*
 * The field starts at 0 and no constructor changes it, so getCPtr always returns 0.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_p_pjsip_tx_data {
    private long swigCPtr = 0;

    protected SWIGTYPE_p_p_pjsip_tx_data() {}

    protected static long getCPtr(SWIGTYPE_p_p_pjsip_tx_data obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
