/*
 * Wraps a native per-direction RTCP stream statistic and exposes its packet count. Instances from
 * the public constructor own their struct and free it on delete or finalize. getPkt reads the
 * native struct on each call.
 */
package org.welrivel.jni;

public class pjmedia_rtcp_stream_stat {
	  private long swigCPtr;
	  protected boolean ownsNative;

	  protected pjmedia_rtcp_stream_stat(long cPtr, boolean cMemoryOwn) {
	    ownsNative = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(pjmedia_rtcp_stream_stat obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  public pjmedia_rtcp_stream_stat() {
	    this(pjsuaJNI.new_pjmedia_rtcp_stream_stat(), true);
	  }

	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (ownsNative) {
	        ownsNative = false;
	        pjsuaJNI.delete_pjmedia_rtcp_stream_stat(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  protected void finalize() {
	    delete();
	  }

	  public long getPkt() {
	    return pjsuaJNI.pjmedia_rtcp_stream_stat_pkt_get(swigCPtr, this);
	  }
}
