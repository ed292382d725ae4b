/*
 * Wraps a native port description with signature, direction, name and format fields, each read or
 * written through pjsuaJNI by the swigCPtr handle.
 */
package org.welrivel.jni;

public class pjmedia_port_info {
	  private long swigCPtr;
	  protected boolean ownsNative;

	  protected pjmedia_port_info(long cPtr, boolean cMemoryOwn) {
	    ownsNative = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(pjmedia_port_info obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  public pjmedia_port_info() {
	    this(pjsuaJNI.new_pjmedia_port_info(), true);
	  }

	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (ownsNative) {
	        ownsNative = false;
	        pjsuaJNI.delete_pjmedia_port_info(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  protected void finalize() {
	    delete();
	  }

	  public void setSignature(long value) {
	    pjsuaJNI.pjmedia_port_info_signature_set(swigCPtr, this, value);
	  }

	  public long getSignature() {
	    return pjsuaJNI.pjmedia_port_info_signature_get(swigCPtr, this);
	  }

	  /**
	   * Stores the enum's swigValue integer. A null direction throws NullPointerException before
	   * any native call is made.
	   */
	  public void setDir(pjmedia_dir value) {
	    pjsuaJNI.pjmedia_port_info_dir_set(swigCPtr, this, value.swigValue());
	  }

	  public pjmedia_dir getDir() {
	    return pjmedia_dir.swigToEnum(pjsuaJNI.pjmedia_port_info_dir_get(swigCPtr, this));
	  }

	  public void setName(pj_str_t value) {
	    pjsuaJNI.pjmedia_port_info_name_set(swigCPtr, this, pj_str_t.getCPtr(value), value);
	  }

	  /**
	   * Returns null when native reports a zero address. Otherwise it returns a pj_str_t built
	   * with ownership false.
	   */
	  public pj_str_t getName() {
	    long cPtr = pjsuaJNI.pjmedia_port_info_name_get(swigCPtr, this);
	    return (cPtr == 0) ? null : new pj_str_t(cPtr, false);
	  }

	  /**
	   * Passes only the format's raw pointer, unlike setName, which also hands over the Java
	   * wrapper.
	   */
	  public void setFmt(SWIGTYPE_p_pjmedia_format value) {
	    pjsuaJNI.pjmedia_port_info_fmt_set(swigCPtr, this, SWIGTYPE_p_pjmedia_format.getCPtr(value));
	  }

	  public SWIGTYPE_p_pjmedia_format getFmt() {
	    return new SWIGTYPE_p_pjmedia_format(pjsuaJNI.pjmedia_port_info_fmt_get(swigCPtr, this), true);
	  }
}
