/*
 * Wraps a native RTCP statistics record by the swigCPtr handle. The start time and the tx and rx
 * stream statistics are nested structures exchanged as wrapper handles, and the round-trip and
 * SDES fields are opaque pointer types. The scalar and string fields pass straight through
 * pjsuaJNI.
 */
package org.welrivel.jni;

public class pjmedia_rtcp_stat {
	  private long swigCPtr;
	  protected boolean ownsNative;

	  protected pjmedia_rtcp_stat(long cPtr, boolean cMemoryOwn) {
	    ownsNative = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(pjmedia_rtcp_stat obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  public pjmedia_rtcp_stat() {
	    this(pjsuaJNI.new_pjmedia_rtcp_stat(), true);
	  }

	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (ownsNative) {
	        ownsNative = false;
	        pjsuaJNI.delete_pjmedia_rtcp_stat(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  protected void finalize() {
	    delete();
	  }

	  /**
	   * A null value reaches native as a zero handle via pj_time_val.getCPtr, and the wrapper
	   * object is passed alongside its address.
	   */
	  public void setStart(pj_time_val value) {
	    pjsuaJNI.pjmedia_rtcp_stat_start_set(swigCPtr, this, pj_time_val.getCPtr(value), value);
	  }

	  /**
	   * The result is built with ownership false, so its delete or finalize only zeroes its handle
	   * and never frees the native memory it points at.
	   */
	  public pj_time_val getStart() {
	    long cPtr = pjsuaJNI.pjmedia_rtcp_stat_start_get(swigCPtr, this);
	    return (cPtr == 0) ? null : new pj_time_val(cPtr, false);
	  }

	  public void setTx(pjmedia_rtcp_stream_stat value) {
	    pjsuaJNI.pjmedia_rtcp_stat_tx_set(swigCPtr, this, pjmedia_rtcp_stream_stat.getCPtr(value), value);
	  }

	  public pjmedia_rtcp_stream_stat getTx() {
	    long cPtr = pjsuaJNI.pjmedia_rtcp_stat_tx_get(swigCPtr, this);
	    return (cPtr == 0) ? null : new pjmedia_rtcp_stream_stat(cPtr, false);
	  }

	  public void setRx(pjmedia_rtcp_stream_stat value) {
	    pjsuaJNI.pjmedia_rtcp_stat_rx_set(swigCPtr, this, pjmedia_rtcp_stream_stat.getCPtr(value), value);
	  }

	  public pjmedia_rtcp_stream_stat getRx() {
	    long cPtr = pjsuaJNI.pjmedia_rtcp_stat_rx_get(swigCPtr, this);
	    return (cPtr == 0) ? null : new pjmedia_rtcp_stream_stat(cPtr, false);
	  }

	  public void setRtt(SWIGTYPE_p_pj_math_stat value) {
	    pjsuaJNI.pjmedia_rtcp_stat_rtt_set(swigCPtr, this, SWIGTYPE_p_pj_math_stat.getCPtr(value));
	  }

	  /**
	   * Each call makes a fresh wrapper around the address native returns, passing true as the
	   * second constructor argument.
	   */
	  public SWIGTYPE_p_pj_math_stat getRtt() {
	    return new SWIGTYPE_p_pj_math_stat(pjsuaJNI.pjmedia_rtcp_stat_rtt_get(swigCPtr, this), true);
	  }

	  public void setRtp_tx_last_ts(long value) {
	    pjsuaJNI.pjmedia_rtcp_stat_rtp_tx_last_ts_set(swigCPtr, this, value);
	  }

	  public long getRtp_tx_last_ts() {
	    return pjsuaJNI.pjmedia_rtcp_stat_rtp_tx_last_ts_get(swigCPtr, this);
	  }

	  /**
	   * The sequence number is carried as a Java int, and nothing here checks its range.
	   */
	  public void setRtp_tx_last_seq(int value) {
	    pjsuaJNI.pjmedia_rtcp_stat_rtp_tx_last_seq_set(swigCPtr, this, value);
	  }

	  public int getRtp_tx_last_seq() {
	    return pjsuaJNI.pjmedia_rtcp_stat_rtp_tx_last_seq_get(swigCPtr, this);
	  }

	  public void setPeer_sdes(SWIGTYPE_p_pjmedia_rtcp_sdes value) {
	    pjsuaJNI.pjmedia_rtcp_stat_peer_sdes_set(swigCPtr, this, SWIGTYPE_p_pjmedia_rtcp_sdes.getCPtr(value));
	  }

	  public SWIGTYPE_p_pjmedia_rtcp_sdes getPeer_sdes() {
	    return new SWIGTYPE_p_pjmedia_rtcp_sdes(pjsuaJNI.pjmedia_rtcp_stat_peer_sdes_get(swigCPtr, this), true);
	  }

	  /**
	   * The text is exchanged as a Java String on both set and get, unlike the byte array used for
	   * pj_stun_resolve_result tokens.
	   */
	  public void setPeer_sdes_buf_(String value) {
	    pjsuaJNI.pjmedia_rtcp_stat_peer_sdes_buf__set(swigCPtr, this, value);
	  }

	  public String getPeer_sdes_buf_() {
	    return pjsuaJNI.pjmedia_rtcp_stat_peer_sdes_buf__get(swigCPtr, this);
	  }

}
