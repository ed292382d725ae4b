/*
 * Wraps a native time value with seconds and milliseconds fields, which are read and written
 * through pjsuaJNI using the handle in swigCPtr. Instances made by the public constructor own and
 * free their memory.
 */
package org.welrivel.jni;

public class pj_time_val {
	  private long swigCPtr;
	  protected boolean ownsNative;

	  protected pj_time_val(long cPtr, boolean cMemoryOwn) {
	    ownsNative = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  /**
	   * Maps null to a zero handle, which callers such as pjmedia_rtcp_stat.setStart pass on when
	   * given null.
	   */
	  protected static long getCPtr(pj_time_val obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  public pj_time_val() {
	    this(pjsuaJNI.new_pj_time_val(), true);
	  }

	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (ownsNative) {
	        ownsNative = false;
	        pjsuaJNI.delete_pj_time_val(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  protected void finalize() {
	    delete();
	  }

	  public void setSec(int value) {
	    pjsuaJNI.pj_time_val_sec_set(swigCPtr, this, value);
	  }

	  public int getSec() {
	    return pjsuaJNI.pj_time_val_sec_get(swigCPtr, this);
	  }

	  public void setMsec(int value) {
	    pjsuaJNI.pj_time_val_msec_set(swigCPtr, this, value);
	  }

	  public int getMsec() {
	    return pjsuaJNI.pj_time_val_msec_get(swigCPtr, this);
	  }

}
