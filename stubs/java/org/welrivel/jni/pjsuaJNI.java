/*
 * Stand-in for the native pjsua engine's JNI library (the SWIG-generated pjsuaJNI over libpjsua):
 * no native library exists here, so this is plain Java.
 * Struct memory: new_X() hands out a fresh fake pointer (a counter); each pointer owns a map of its
 * fields (so the store is keyed by pointer + field name); X_f_set stores, X_f_get reads back
 * (default 0 / null); delete_X drops the pointer's entries. A struct-typed field (a struct held by
 * value) is a nested struct owned by its parent: _get gives the nested struct's pointer, _set copies
 * the given struct's fields into it, as the C assignment does.
 * Enum constants answer plain values. The engine keeps plainly what its calls set: each call's media
 * (from the signalling's media state: its RTP runs from then, 20 ms frames that nobody answers),
 * WAV players (their length read from the file) and recorders (a WAV header written; no sound comes
 * in), video windows, rotations and camera, and ZRTP SAS verification.
 */
package org.welrivel.jni;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class pjsuaJNI {

  private static final AtomicLong NEXT = new AtomicLong(0x1000);
  private static final Map<Long, Map<String, Object>> MEM = new ConcurrentHashMap<>();
  /** The engine's state by "what/id": media/CALL (start ms), player:ID (length ms), recorder:ID (file) … */
  private static final Map<String, Object> ENGINE = new ConcurrentHashMap<>();
  private static final AtomicInteger PORTS = new AtomicInteger();
  private static final int PJ_EINVAL = 70004, PJ_ENOTFOUND = 70006;

  /** A nested struct held by value inside its parent. */
  private static final class Sub {
    final long ptr;
    Sub(long ptr) { this.ptr = ptr; }
  }

  private static long alloc() {
    // Pointers here are only a counter stepping by 16 from 0x1000 (first 0x1010, then 0x1020),
    // never reused after delete, whereas native new_X hands back a heap address from the C
    // allocator.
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
  public final static long pjmedia_rtcp_stream_stat_pkt_get(long jarg1, pjmedia_rtcp_stream_stat jarg1_) { return l(jarg1, "pkt"); }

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
  public final static int vid_set_capturer_rotation(int jarg1, int jarg2) { return rotation("capturer_rotation/", jarg1, jarg2); }
  public final static int vid_set_preview_rotation(int jarg1, int jarg2) { return rotation("preview_rotation/", jarg1, jarg2); }
  public final static long get_error_message(int jarg1) {
    // Only success and these two pjlib codes get a text here; every other status, pjsip and
    // pjmedia codes included, becomes "Unknown error N", whereas pjlib's pj_strerror also knows
    // the codes its modules register. For 70004 the pj_str_t holds "Invalid argument" with slen
    // 16.
    return str(jarg1 == 0 ? "Success" : jarg1 == PJ_EINVAL ? "Invalid argument" : jarg1 == PJ_ENOTFOUND ? "Not found" : "Unknown error " + jarg1);
  }

  /** What the engine holds under a key ("media/3", "capturer_rotation/3", "renderer/3", "front_camera/3" …). */
  public static Object engineState(String key) { return ENGINE.get(key); }

  private static int keep(String key, Object value) {
    if (value == null) ENGINE.remove(key); else ENGINE.put(key, value);
    return 0;
  }

  private static boolean hasMedia(int call) { return ENGINE.containsKey("media/" + call); }

  private static int rotation(String key, int call, int degrees) {
    return degrees % 90 != 0 || Math.abs(degrees) > 270 ? PJ_EINVAL : keep(key + call, degrees);
  }

  /** status: a pjsua_call_media_status; NONE (0) ends the call's media and drops its state. */
  public final static int call_set_media_status(int call_id, int status) {
    if (status == 0) ENGINE.keySet().removeIf(k -> k.endsWith("/" + call_id));
    else ENGINE.putIfAbsent("media/" + call_id, System.currentTimeMillis());
    return 0;
  }

  public final static int call_get_stream_stat(int call_id, long med_idx, long rtcp, pjmedia_rtcp_stat rtcp_, long jb, pjmedia_jb_state jb_) {
    Long start = (Long) ENGINE.get("media/" + call_id);
    // Only media index 0 has stats here, so any other stream of the call gets PJ_ENOTFOUND; of the
    // RTCP and jitter-buffer figures only start, tx.pkt and frame_size are written, and the rest
    // are left as they were. Example: media that started 5000 ms ago gives tx.pkt 250.
    if (start == null || med_idx != 0) return PJ_ENOTFOUND;
    set(sub(rtcp, "start"), "sec", (int) (start / 1000));
    set(sub(rtcp, "start"), "msec", (int) (start % 1000));
    set(sub(rtcp, "tx"), "pkt", (System.currentTimeMillis() - start) / 20);   // nothing comes back: rx stays 0
    set(jb, "frame_size", 320L);   // 20 ms at 8 kHz, 16 bit; the jitter buffer stays empty
    return 0;
  }

  public final static int player_create(String file, int[] p_id) {
    long ms = wavLength(file);
    // Nothing is ever played into a call here; the id only stands for the file's length. A missing
    // file, or one without RIFF/WAVE and a fmt chunk ahead of its data chunk, fails with
    // PJ_EINVAL.
    if (ms < 0) return PJ_EINVAL;
    p_id[0] = PORTS.incrementAndGet();
    return keep("player:" + p_id[0], ms);
  }

  public final static long player_get_duration(int id) {
    Long ms = (Long) ENGINE.get("player:" + id);
    return ms == null ? -1 : ms;
  }

  public final static int player_destroy(int id) { return ENGINE.remove("player:" + id) == null ? PJ_EINVAL : 0; }

  public final static int recorder_create(String file, int[] p_id) {
    // The header is fixed at 8 kHz, mono, 16 bit, whatever rate the engine runs at. Its RIFF size
    // 36 and data size 0 are never rewritten, not even by recorder_destroy, so the file stays a
    // 44-byte empty WAV, while pjmedia's WAV writer records sound and fixes the sizes on close.
    ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);   // PCM, mono, 8 kHz, 16 bit, no data yet
    b.put("RIFF".getBytes()).putInt(36).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(0);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(b.array());
    } catch (IOException e) {
      return PJ_EINVAL;
    }
    p_id[0] = PORTS.incrementAndGet();
    return keep("recorder:" + p_id[0], file);
  }

  public final static int recorder_destroy(int id) { return ENGINE.remove("recorder:" + id) == null ? PJ_EINVAL : 0; }

  /** Milliseconds of sound in a WAV file (its data chunk over the byte rate of its fmt chunk), -1 if it is none. */
  private static long wavLength(String file) {
    try {
      ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(file))).order(ByteOrder.LITTLE_ENDIAN);
      if (b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) return -1;   // RIFF, WAVE
      long rate = 0;
      // Each step skips a chunk's size rounded up to even: a 13-byte chunk at 36 moves on to
      // 36+8+14=58. A data chunk of 32000 bytes with byte rate 16000 gives 2000 ms, and a size
      // past the file's end is cut to the bytes present.
      for (int at = 12; at + 8 <= b.limit(); at += 8 + ((b.getInt(at + 4) + 1) & ~1)) {
        if (b.getInt(at) == 0x20746d66) rate = b.getInt(at + 16);   // "fmt ": byte rate
        else if (b.getInt(at) == 0x61746164) return rate <= 0 ? -1 : Math.min(b.getInt(at + 4), b.limit() - at - 8) * 1000L / rate;
      }
    } catch (IOException | RuntimeException e) {
      // not a readable WAV file
    }
    return -1;
  }

  /** window: the view showing the call's remote video, or the local preview (call -1); null removes it. */
  public final static int vid_set_window(int call_id, boolean local, Object window) {
    return keep((local ? "capturer/" : "renderer/") + call_id, window);
  }

  public final static int vid_switch_camera(int call_id, boolean front) {
    return hasMedia(call_id) ? keep("front_camera/" + call_id, front) : PJ_ENOTFOUND;
  }

  public final static int zrtp_set_sas_verified(int call_id, boolean verified) {
    return hasMedia(call_id) ? keep("sas_verified/" + call_id, verified) : PJ_ENOTFOUND;
  }

  public final static boolean zrtp_is_sas_verified(int call_id) { return Boolean.TRUE.equals(ENGINE.get("sas_verified/" + call_id)); }

  /** The call's short authentication string: four base-32 characters of its media's key (here its start). */
  public final static String zrtp_get_sas(int call_id) {
    Long start = (Long) ENGINE.get("media/" + call_id);
    // ZRTP derives the SAS from its key agreement and writes it in its own base-32 alphabet. Here
    // it is (start ms * 31 + call id) kept to 20 bits, in Java's radix 32 (0-9, a-v), zero-padded
    // to four and upper-cased: a masked 1000 gives "v8", then "00V8".
    return start == null ? null : String.format("%4s", Long.toString((start * 31 + call_id) & 0xFFFFF, 32)).replace(' ', '0').toUpperCase();
  }

  /** A new pj_str_t holding text. */
  private static long str(String text) {
    long p = alloc();
    set(p, "ptr", text);
    set(p, "slen", text.length());
    return p;
  }
}
