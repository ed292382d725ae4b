/*
 * Wraps a native jitter buffer state record. Each getter and setter pair forwards one field to
 * pjsuaJNI by the swigCPtr handle, and no field values are kept on the Java side. The public
 * constructor allocates and owns the record, the protected one may take a borrowed handle, and
 * delete frees an owned record at most once.
 */
package org.welrivel.jni;

public class pjmedia_jb_state {
	  private long swigCPtr;
	  protected boolean ownsNative;

	  /**
	   * With cMemoryOwn false the wrapper only borrows cPtr, and delete will zero the handle
	   * without freeing it.
	   */
	  protected pjmedia_jb_state(long cPtr, boolean cMemoryOwn) {
	    ownsNative = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(pjmedia_jb_state obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  public pjmedia_jb_state() {
	    this(pjsuaJNI.new_pjmedia_jb_state(), true);
	  }

	  /**
	   * Synchronized so two threads, or a thread and the finalizer, cannot both see ownsNative
	   * true and free the same record. After it returns swigCPtr is zero, and accessors pass that
	   * zero handle on.
	   */
	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (ownsNative) {
	        ownsNative = false;
	        pjsuaJNI.delete_pjmedia_jb_state(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  /**
	   * Runs delete when the collector reclaims the wrapper, so an owned record that was never
	   * deleted explicitly is still freed. After an explicit delete this call does nothing.
	   */
	  protected void finalize() {
	    delete();
	  }

	  /**
	   * Every counter here is a Java long handed to native unchanged, and no range or sign check
	   * is made on this side.
	   */
	  public void setFrame_size(long value) {
	    pjsuaJNI.pjmedia_jb_state_frame_size_set(swigCPtr, this, value);
	  }

	  public long getFrame_size() {
	    return pjsuaJNI.pjmedia_jb_state_frame_size_get(swigCPtr, this);
	  }

	  public void setBurst(long value) {
	    pjsuaJNI.pjmedia_jb_state_burst_set(swigCPtr, this, value);
	  }

	  public long getBurst() {
	    return pjsuaJNI.pjmedia_jb_state_burst_get(swigCPtr, this);
	  }

	  public void setPrefetch(long value) {
	    pjsuaJNI.pjmedia_jb_state_prefetch_set(swigCPtr, this, value);
	  }

	  public long getPrefetch() {
	    return pjsuaJNI.pjmedia_jb_state_prefetch_get(swigCPtr, this);
	  }

	  public void setMin_prefetch(long value) {
	    pjsuaJNI.pjmedia_jb_state_min_prefetch_set(swigCPtr, this, value);
	  }

	  public long getMin_prefetch() {
	    return pjsuaJNI.pjmedia_jb_state_min_prefetch_get(swigCPtr, this);
	  }

	  public void setMax_prefetch(long value) {
	    pjsuaJNI.pjmedia_jb_state_max_prefetch_set(swigCPtr, this, value);
	  }

	  public long getMax_prefetch() {
	    return pjsuaJNI.pjmedia_jb_state_max_prefetch_get(swigCPtr, this);
	  }

	  public void setMin_delay(long value) {
	    pjsuaJNI.pjmedia_jb_state_min_delay_set(swigCPtr, this, value);
	  }

	  public long getMin_delay() {
	    return pjsuaJNI.pjmedia_jb_state_min_delay_get(swigCPtr, this);
	  }

	  public void setAvg_delay(long value) {
	    pjsuaJNI.pjmedia_jb_state_avg_delay_set(swigCPtr, this, value);
	  }

	  public long getAvg_delay() {
	    return pjsuaJNI.pjmedia_jb_state_avg_delay_get(swigCPtr, this);
	  }

	  public void setMax_delay(long value) {
	    pjsuaJNI.pjmedia_jb_state_max_delay_set(swigCPtr, this, value);
	  }

	  public long getMax_delay() {
	    return pjsuaJNI.pjmedia_jb_state_max_delay_get(swigCPtr, this);
	  }

	  public void setDev_delay(long value) {
	    pjsuaJNI.pjmedia_jb_state_dev_delay_set(swigCPtr, this, value);
	  }

	  public long getDev_delay() {
	    return pjsuaJNI.pjmedia_jb_state_dev_delay_get(swigCPtr, this);
	  }

	  public void setAvg_burst(long value) {
	    pjsuaJNI.pjmedia_jb_state_avg_burst_set(swigCPtr, this, value);
	  }

	  public long getAvg_burst() {
	    return pjsuaJNI.pjmedia_jb_state_avg_burst_get(swigCPtr, this);
	  }

	  public void setLost(long value) {
	    pjsuaJNI.pjmedia_jb_state_lost_set(swigCPtr, this, value);
	  }

	  public long getLost() {
	    return pjsuaJNI.pjmedia_jb_state_lost_get(swigCPtr, this);
	  }

	  public void setDiscard(long value) {
	    pjsuaJNI.pjmedia_jb_state_discard_set(swigCPtr, this, value);
	  }

	  public long getDiscard() {
	    return pjsuaJNI.pjmedia_jb_state_discard_get(swigCPtr, this);
	  }

	  public void setEmpty(long value) {
	    pjsuaJNI.pjmedia_jb_state_empty_set(swigCPtr, this, value);
	  }

	  public long getEmpty() {
	    return pjsuaJNI.pjmedia_jb_state_empty_get(swigCPtr, this);
	  }

	  public void setSize(long value) {
	    pjsuaJNI.pjmedia_jb_state_size_set(swigCPtr, this, value);
	  }

	  public long getSize() {
	    return pjsuaJNI.pjmedia_jb_state_size_get(swigCPtr, this);
	  }

}
