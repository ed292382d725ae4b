/*
 * Wraps a native pj_str_t whose text and length are read and written through pjsuaJNI accessors.
 * The public constructor allocates the struct and owns it. delete frees it only when owned, and
 * clears the flag before freeing so a later delete or finalize does not free it twice. It then
 * zeroes the pointer.
 */
package org.welrivel.jni;

public class pj_str_t {
	  private long swigCPtr;
	  protected boolean ownsNative;

	  protected pj_str_t(long cPtr, boolean cMemoryOwn) {
	    ownsNative = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(pj_str_t obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  public pj_str_t() {
	    this(pjsuaJNI.new_pj_str_t(), true);
	  }

	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (ownsNative) {
	        ownsNative = false;
	        pjsuaJNI.delete_pj_str_t(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  protected void finalize() {
	    delete();
	  }

	  public void setPtr(String value) {
	    pjsuaJNI.pj_str_t_ptr_set(swigCPtr, this, value);
	  }

	  public String getPtr() {
	    return pjsuaJNI.pj_str_t_ptr_get(swigCPtr, this);
	  }

	  public void setSlen(int value) {
	    pjsuaJNI.pj_str_t_slen_set(swigCPtr, this, value);
	  }

	  public int getSlen() {
	    return pjsuaJNI.pj_str_t_slen_get(swigCPtr, this);
	  }

}
