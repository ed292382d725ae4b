/*
 * Wraps a native STUN resolve result held by address in swigCPtr, exposing its status, name,
 * address and token fields through pjsuaJNI accessor calls. The public constructor allocates and
 * owns the native record, and delete frees it once, whether called directly or from finalize.
 */
package org.welrivel.jni;

public class pj_stun_resolve_result {
	  private long swigCPtr;
	  protected boolean ownsNative;

	  protected pj_stun_resolve_result(long cPtr, boolean cMemoryOwn) {
	    ownsNative = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  public pj_stun_resolve_result() {
	    this(pjsuaJNI.new_pj_stun_resolve_result(), true);
	  }

	  /**
	   * Clears ownsNative before freeing and zeroes swigCPtr afterwards, so a second delete or the
	   * later finalize frees nothing. A non-owning wrapper only drops its handle.
	   */
	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (ownsNative) {
	        ownsNative = false;
	        pjsuaJNI.delete_pj_stun_resolve_result(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  protected void finalize() {
	    delete();
	  }

	  public void setStatus(int value) {
	    pjsuaJNI.pj_stun_resolve_result_status_set(swigCPtr, this, value);
	  }

	  public int getStatus() {
	    return pjsuaJNI.pj_stun_resolve_result_status_get(swigCPtr, this);
	  }

	  public void setName(pj_str_t value) {
	    pjsuaJNI.pj_stun_resolve_result_name_set(swigCPtr, this, pj_str_t.getCPtr(value), value);
	  }

	  /**
	   * A zero address from native maps to null. Otherwise the wrapper is built with ownership
	   * false, so deleting it does not free the field.
	   */
	  public pj_str_t getName() {
	    long cPtr = pjsuaJNI.pj_stun_resolve_result_name_get(swigCPtr, this);
	    return (cPtr == 0) ? null : new pj_str_t(cPtr, false);
	  }

	  public void setAddr(SWIGTYPE_p_pj_sockaddr value) {
	    pjsuaJNI.pj_stun_resolve_result_addr_set(swigCPtr, this, SWIGTYPE_p_pj_sockaddr.getCPtr(value));
	  }

	  public SWIGTYPE_p_pj_sockaddr getAddr() {
	    return new SWIGTYPE_p_pj_sockaddr(pjsuaJNI.pj_stun_resolve_result_addr_get(swigCPtr, this), true);
	  }

	  public void setToken(byte[] value) {
	    pjsuaJNI.pj_stun_resolve_result_token_set(swigCPtr, this, value);
	  }

	  public byte[] getToken() {
	    return pjsuaJNI.pj_stun_resolve_result_token_get(swigCPtr, this);
	  }
}
