/*
 * Stand-in for the native pjsua engine's JNI library (the SWIG-generated pjsuaJNI over libpjsua):
 * no native library exists here, so this is plain Java.
 * Struct memory: new_X() hands out a fresh fake pointer (a counter); each pointer owns a map of its
 * fields (so the store is keyed by pointer + field name); X_f_set stores, X_f_get reads back
 * (default 0 / null); delete_X drops the pointer's entries. A struct-typed field (a struct held by
 * value) is a nested struct owned by its parent: _get gives the nested struct's pointer, _set copies
 * the given struct's fields into it, as the C assignment does.
 * Enum constants answer plain values; the engine calls answer plainly.
 */
package org.welrivel.jni;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class pjsuaJNI {

  private static final AtomicLong NEXT = new AtomicLong(0x1000);
  private static final Map<Long, Map<String, Object>> MEM = new ConcurrentHashMap<>();

  /** A nested struct held by value inside its parent. */
  private static final class Sub {
    final long ptr;
    Sub(long ptr) { this.ptr = ptr; }
  }

  private static long alloc() {
    long p = NEXT.addAndGet(16);
    MEM.put(p, new ConcurrentHashMap<>());
    return p;
  }

  private static void free(long p) {
    Map<String, Object> m = MEM.remove(p);
    if (m != null) for (Object v : m.values()) if (v instanceof Sub) free(((Sub) v).ptr);
  }

  private static Map<String, Object> mem(long p) {
    return MEM.computeIfAbsent(p, k -> new ConcurrentHashMap<>());
  }

  private static void set(long p, String f, Object v) {
    if (v == null) mem(p).remove(f); else mem(p).put(f, v);
  }

  private static Object get(long p, String f) {
    Map<String, Object> m = MEM.get(p);
    return m == null ? null : m.get(f);
  }

  private static int i(long p, String f) { Object v = get(p, f); return v == null ? 0 : (Integer) v; }
  private static long l(long p, String f) { Object v = get(p, f); return v == null ? 0 : (Long) v; }
  private static String s(long p, String f) { return (String) get(p, f); }
  private static byte[] b(long p, String f) { byte[] v = (byte[]) get(p, f); return v == null ? null : v.clone(); }
  private static void b(long p, String f, byte[] v) { set(p, f, v == null ? null : v.clone()); }

  /** Pointer of the nested struct in field f of p (made on first use, as the C struct always holds it). */
  private static long sub(long p, String f) {
    return ((Sub) mem(p).computeIfAbsent(f, k -> new Sub(alloc()))).ptr;
  }

  /** Copies struct src by value into the nested struct in field f of p. */
  private static void sub(long p, String f, long src) { copy(src, sub(p, f)); }

  private static void copy(long src, long dst) {
    Map<String, Object> to = mem(dst);
    for (Object v : to.values()) if (v instanceof Sub) free(((Sub) v).ptr);
    to.clear();
    Map<String, Object> from = MEM.get(src);
    if (from == null) return;
    for (Map.Entry<String, Object> e : from.entrySet()) {
      Object v = e.getValue();
      if (v instanceof Sub) { long n = alloc(); copy(((Sub) v).ptr, n); v = new Sub(n); }
      to.put(e.getKey(), v);
    }
  }

  // enum constants
  public final static int PJMEDIA_DIR_NONE_get() { return 0; }
  public final static int PJMEDIA_DIR_ENCODING_get() { return 1; }
  public final static int PJMEDIA_DIR_DECODING_get() { return 2; }
  public final static int PJMEDIA_DIR_ENCODING_DECODING_get() { return 3; }
  public final static int PJMEDIA_TYPE_NONE_get() { return 0; }
  public final static int PJMEDIA_TYPE_AUDIO_get() { return 1; }
  public final static int PJMEDIA_TYPE_VIDEO_get() { return 2; }
  public final static int PJSUA_CALL_MEDIA_NONE_get() { return 0; }
  public final static int PJSUA_CALL_MEDIA_ACTIVE_get() { return 1; }
  public final static int PJSUA_CALL_MEDIA_LOCAL_HOLD_get() { return 2; }
  public final static int PJSUA_CALL_MEDIA_REMOTE_HOLD_get() { return 3; }
  public final static int PJSUA_CALL_MEDIA_ERROR_get() { return 4; }
  public final static int PJSUA_CALL_UNHOLD_get() { return 1; }
  public final static int PJSUA_CALL_UPDATE_CONTACT_get() { return 2; }
  public final static int PJSUA_CALL_INCLUDE_DISABLED_MEDIA_get() { return 4; }
  public final static int PJSUA_CALL_VID_STRM_START_TRANSMIT_get() { return 1; }
  public final static int PJSUA_CALL_VID_STRM_STOP_TRANSMIT_get() { return 2; }

  // pj_str_t
  public final static long new_pj_str_t() { return alloc(); }
  public final static void delete_pj_str_t(long jarg1) { free(jarg1); }
  public final static void pj_str_t_ptr_set(long jarg1, pj_str_t jarg1_, String jarg2) { set(jarg1, "ptr", jarg2); }
  public final static String pj_str_t_ptr_get(long jarg1, pj_str_t jarg1_) { return s(jarg1, "ptr"); }
  public final static void pj_str_t_slen_set(long jarg1, pj_str_t jarg1_, int jarg2) { set(jarg1, "slen", jarg2); }
  public final static int pj_str_t_slen_get(long jarg1, pj_str_t jarg1_) { return i(jarg1, "slen"); }

  // pj_time_val
  public final static long new_pj_time_val() { return alloc(); }
  public final static void delete_pj_time_val(long jarg1) { free(jarg1); }
  public final static void pj_time_val_sec_set(long jarg1, pj_time_val jarg1_, int jarg2) { set(jarg1, "sec", jarg2); }
  public final static int pj_time_val_sec_get(long jarg1, pj_time_val jarg1_) { return i(jarg1, "sec"); }
  public final static void pj_time_val_msec_set(long jarg1, pj_time_val jarg1_, int jarg2) { set(jarg1, "msec", jarg2); }
  public final static int pj_time_val_msec_get(long jarg1, pj_time_val jarg1_) { return i(jarg1, "msec"); }

  // pj_stun_resolve_result
  public final static long new_pj_stun_resolve_result() { return alloc(); }
  public final static void delete_pj_stun_resolve_result(long jarg1) { free(jarg1); }
  public final static void pj_stun_resolve_result_status_set(long jarg1, pj_stun_resolve_result jarg1_, int jarg2) { set(jarg1, "status", jarg2); }
  public final static int pj_stun_resolve_result_status_get(long jarg1, pj_stun_resolve_result jarg1_) { return i(jarg1, "status"); }
  public final static void pj_stun_resolve_result_name_set(long jarg1, pj_stun_resolve_result jarg1_, long jarg2, pj_str_t jarg2_) { sub(jarg1, "name", jarg2); }
  public final static long pj_stun_resolve_result_name_get(long jarg1, pj_stun_resolve_result jarg1_) { return sub(jarg1, "name"); }
  public final static void pj_stun_resolve_result_addr_set(long jarg1, pj_stun_resolve_result jarg1_, long jarg2) { sub(jarg1, "addr", jarg2); }
  public final static long pj_stun_resolve_result_addr_get(long jarg1, pj_stun_resolve_result jarg1_) { return sub(jarg1, "addr"); }
  public final static void pj_stun_resolve_result_token_set(long jarg1, pj_stun_resolve_result jarg1_, byte[] jarg2) { b(jarg1, "token", jarg2); }
  public final static byte[] pj_stun_resolve_result_token_get(long jarg1, pj_stun_resolve_result jarg1_) { return b(jarg1, "token"); }

  // pjmedia_jb_state
  public final static long new_pjmedia_jb_state() { return alloc(); }
  public final static void delete_pjmedia_jb_state(long jarg1) { free(jarg1); }
  public final static void pjmedia_jb_state_frame_size_set(long jarg1, pjmedia_jb_state jarg1_, long jarg2) { set(jarg1, "frame_size", jarg2); }
  public final static long pjmedia_jb_state_frame_size_get(long jarg1, pjmedia_jb_state jarg1_) { return l(jarg1, "frame_size"); }
  public final static void pjmedia_jb_state_burst_set(long jarg1, pjmedia_jb_state jarg1_, long jarg2) { set(jarg1, "burst", jarg2); }
  public final static long pjmedia_jb_state_burst_get(long jarg1, pjmedia_jb_state jarg1_) { return l(jarg1, "burst"); }
  public final static void pjmedia_jb_state_prefetch_set(long jarg1, pjmedia_jb_state jarg1_, long jarg2) { set(jarg1, "prefetch", jarg2); }
  public final static long pjmedia_jb_state_prefetch_get(long jarg1, pjmedia_jb_state jarg1_) { return l(jarg1, "prefetch"); }
  public final static void pjmedia_jb_state_min_prefetch_set(long jarg1, pjmedia_jb_state jarg1_, long jarg2) { set(jarg1, "min_prefetch", jarg2); }
  public final static long pjmedia_jb_state_min_prefetch_get(long jarg1, pjmedia_jb_state jarg1_) { return l(jarg1, "min_prefetch"); }
  public final static void pjmedia_jb_state_max_prefetch_set(long jarg1, pjmedia_jb_state jarg1_, long jarg2) { set(jarg1, "max_prefetch", jarg2); }
  public final static long pjmedia_jb_state_max_prefetch_get(long jarg1, pjmedia_jb_state jarg1_) { return l(jarg1, "max_prefetch"); }
  public final static void pjmedia_jb_state_min_delay_set(long jarg1, pjmedia_jb_state jarg1_, long jarg2) { set(jarg1, "min_delay", jarg2); }
  public final static long pjmedia_jb_state_min_delay_get(long jarg1, pjmedia_jb_state jarg1_) { return l(jarg1, "min_delay"); }
  public final static void pjmedia_jb_state_avg_delay_set(long jarg1, pjmedia_jb_state jarg1_, long jarg2) { set(jarg1, "avg_delay", jarg2); }
  public final static long pjmedia_jb_state_avg_delay_get(long jarg1, pjmedia_jb_state jarg1_) { return l(jarg1, "avg_delay"); }
  public final static void pjmedia_jb_state_max_delay_set(long jarg1, pjmedia_jb_state jarg1_, long jarg2) { set(jarg1, "max_delay", jarg2); }
  public final static long pjmedia_jb_state_max_delay_get(long jarg1, pjmedia_jb_state jarg1_) { return l(jarg1, "max_delay"); }
  public final static void pjmedia_jb_state_dev_delay_set(long jarg1, pjmedia_jb_state jarg1_, long jarg2) { set(jarg1, "dev_delay", jarg2); }
  public final static long pjmedia_jb_state_dev_delay_get(long jarg1, pjmedia_jb_state jarg1_) { return l(jarg1, "dev_delay"); }
  public final static void pjmedia_jb_state_avg_burst_set(long jarg1, pjmedia_jb_state jarg1_, long jarg2) { set(jarg1, "avg_burst", jarg2); }
  public final static long pjmedia_jb_state_avg_burst_get(long jarg1, pjmedia_jb_state jarg1_) { return l(jarg1, "avg_burst"); }
  public final static void pjmedia_jb_state_lost_set(long jarg1, pjmedia_jb_state jarg1_, long jarg2) { set(jarg1, "lost", jarg2); }
  public final static long pjmedia_jb_state_lost_get(long jarg1, pjmedia_jb_state jarg1_) { return l(jarg1, "lost"); }
  public final static void pjmedia_jb_state_discard_set(long jarg1, pjmedia_jb_state jarg1_, long jarg2) { set(jarg1, "discard", jarg2); }
  public final static long pjmedia_jb_state_discard_get(long jarg1, pjmedia_jb_state jarg1_) { return l(jarg1, "discard"); }
  public final static void pjmedia_jb_state_empty_set(long jarg1, pjmedia_jb_state jarg1_, long jarg2) { set(jarg1, "empty", jarg2); }
  public final static long pjmedia_jb_state_empty_get(long jarg1, pjmedia_jb_state jarg1_) { return l(jarg1, "empty"); }
  public final static void pjmedia_jb_state_size_set(long jarg1, pjmedia_jb_state jarg1_, long jarg2) { set(jarg1, "size", jarg2); }
  public final static long pjmedia_jb_state_size_get(long jarg1, pjmedia_jb_state jarg1_) { return l(jarg1, "size"); }

  // pjmedia_port_info
  public final static long new_pjmedia_port_info() { return alloc(); }
  public final static void delete_pjmedia_port_info(long jarg1) { free(jarg1); }
  public final static void pjmedia_port_info_signature_set(long jarg1, pjmedia_port_info jarg1_, long jarg2) { set(jarg1, "signature", jarg2); }
  public final static long pjmedia_port_info_signature_get(long jarg1, pjmedia_port_info jarg1_) { return l(jarg1, "signature"); }
  public final static void pjmedia_port_info_dir_set(long jarg1, pjmedia_port_info jarg1_, int jarg2) { set(jarg1, "dir", jarg2); }
  public final static int pjmedia_port_info_dir_get(long jarg1, pjmedia_port_info jarg1_) { return i(jarg1, "dir"); }
  public final static void pjmedia_port_info_name_set(long jarg1, pjmedia_port_info jarg1_, long jarg2, pj_str_t jarg2_) { sub(jarg1, "name", jarg2); }
  public final static long pjmedia_port_info_name_get(long jarg1, pjmedia_port_info jarg1_) { return sub(jarg1, "name"); }
  public final static void pjmedia_port_info_fmt_set(long jarg1, pjmedia_port_info jarg1_, long jarg2) { sub(jarg1, "fmt", jarg2); }
  public final static long pjmedia_port_info_fmt_get(long jarg1, pjmedia_port_info jarg1_) { return sub(jarg1, "fmt"); }

  // pjmedia_rtcp_stream_stat
  public final static long new_pjmedia_rtcp_stream_stat() { return alloc(); }
  public final static void delete_pjmedia_rtcp_stream_stat(long jarg1) { free(jarg1); }

  // pjmedia_rtcp_stat
  public final static long new_pjmedia_rtcp_stat() { return alloc(); }
  public final static void delete_pjmedia_rtcp_stat(long jarg1) { free(jarg1); }
  public final static void pjmedia_rtcp_stat_start_set(long jarg1, pjmedia_rtcp_stat jarg1_, long jarg2, pj_time_val jarg2_) { sub(jarg1, "start", jarg2); }
  public final static long pjmedia_rtcp_stat_start_get(long jarg1, pjmedia_rtcp_stat jarg1_) { return sub(jarg1, "start"); }
  public final static void pjmedia_rtcp_stat_tx_set(long jarg1, pjmedia_rtcp_stat jarg1_, long jarg2, pjmedia_rtcp_stream_stat jarg2_) { sub(jarg1, "tx", jarg2); }
  public final static long pjmedia_rtcp_stat_tx_get(long jarg1, pjmedia_rtcp_stat jarg1_) { return sub(jarg1, "tx"); }
  public final static void pjmedia_rtcp_stat_rx_set(long jarg1, pjmedia_rtcp_stat jarg1_, long jarg2, pjmedia_rtcp_stream_stat jarg2_) { sub(jarg1, "rx", jarg2); }
  public final static long pjmedia_rtcp_stat_rx_get(long jarg1, pjmedia_rtcp_stat jarg1_) { return sub(jarg1, "rx"); }
  public final static void pjmedia_rtcp_stat_rtt_set(long jarg1, pjmedia_rtcp_stat jarg1_, long jarg2) { sub(jarg1, "rtt", jarg2); }
  public final static long pjmedia_rtcp_stat_rtt_get(long jarg1, pjmedia_rtcp_stat jarg1_) { return sub(jarg1, "rtt"); }
  public final static void pjmedia_rtcp_stat_rtp_tx_last_ts_set(long jarg1, pjmedia_rtcp_stat jarg1_, long jarg2) { set(jarg1, "rtp_tx_last_ts", jarg2); }
  public final static long pjmedia_rtcp_stat_rtp_tx_last_ts_get(long jarg1, pjmedia_rtcp_stat jarg1_) { return l(jarg1, "rtp_tx_last_ts"); }
  public final static void pjmedia_rtcp_stat_rtp_tx_last_seq_set(long jarg1, pjmedia_rtcp_stat jarg1_, int jarg2) { set(jarg1, "rtp_tx_last_seq", jarg2); }
  public final static int pjmedia_rtcp_stat_rtp_tx_last_seq_get(long jarg1, pjmedia_rtcp_stat jarg1_) { return i(jarg1, "rtp_tx_last_seq"); }
  public final static void pjmedia_rtcp_stat_peer_sdes_set(long jarg1, pjmedia_rtcp_stat jarg1_, long jarg2) { sub(jarg1, "peer_sdes", jarg2); }
  public final static long pjmedia_rtcp_stat_peer_sdes_get(long jarg1, pjmedia_rtcp_stat jarg1_) { return sub(jarg1, "peer_sdes"); }
  public final static void pjmedia_rtcp_stat_peer_sdes_buf__set(long jarg1, pjmedia_rtcp_stat jarg1_, String jarg2) { set(jarg1, "peer_sdes_buf_", jarg2); }
  public final static String pjmedia_rtcp_stat_peer_sdes_buf__get(long jarg1, pjmedia_rtcp_stat jarg1_) { return s(jarg1, "peer_sdes_buf_"); }

  // pjsua_call_media_info
  public final static long new_pjsua_call_media_info() { return alloc(); }
  public final static void delete_pjsua_call_media_info(long jarg1) { free(jarg1); }
  public final static void pjsua_call_media_info_type_set(long jarg1, pjsua_call_media_info jarg1_, int jarg2) { set(jarg1, "type", jarg2); }
  public final static int pjsua_call_media_info_type_get(long jarg1, pjsua_call_media_info jarg1_) { return i(jarg1, "type"); }
  public final static void pjsua_call_media_info_dir_set(long jarg1, pjsua_call_media_info jarg1_, int jarg2) { set(jarg1, "dir", jarg2); }
  public final static int pjsua_call_media_info_dir_get(long jarg1, pjsua_call_media_info jarg1_) { return i(jarg1, "dir"); }
  public final static void pjsua_call_media_info_status_set(long jarg1, pjsua_call_media_info jarg1_, int jarg2) { set(jarg1, "status", jarg2); }
  public final static int pjsua_call_media_info_status_get(long jarg1, pjsua_call_media_info jarg1_) { return i(jarg1, "status"); }
  public final static void pjsua_call_media_info_index_set(long jarg1, pjsua_call_media_info jarg1_, long jarg2) { set(jarg1, "index", jarg2); }
  public final static long pjsua_call_media_info_index_get(long jarg1, pjsua_call_media_info jarg1_) { return l(jarg1, "index"); }

  // pjsua module functions (the engine)
  public final static int vid_set_capturer_rotation(int jarg1, int jarg2) { return 0; }
  public final static int vid_set_preview_rotation(int jarg1, int jarg2) { return 0; }
  public final static long get_error_message(int jarg1) { return str("status " + jarg1); }

  /** A new pj_str_t holding text. */
  private static long str(String text) {
    long p = alloc();
    set(p, "ptr", text);
    set(p, "slen", text.length());
    return p;
  }
}
