/*
 * Static forwarders from Java to the native pjsua calls in pjsuaJNI. Most return the native int
 * status unchanged, and the service treats 0 as success. Wrapper arguments travel as a native
 * address plus the Java object, with getCPtr turning a null wrapper into 0.
 */
package org.welrivel.jni;

import android.view.SurfaceView;

public class pjsua {
  public static int vid_set_capturer_rotation(int call_id, int rotation) {
    return pjsuaJNI.vid_set_capturer_rotation(call_id, rotation);
  }

  public static int vid_set_preview_rotation(int call_id, int rotation) {
    return pjsuaJNI.vid_set_preview_rotation(call_id, rotation);
  }

  public static pj_str_t get_error_message(int status) {
    // The wrapper is built with ownership set, so its delete or finalize frees the returned native
    // string.
    return new pj_str_t(pjsuaJNI.get_error_message(status), true);
  }

  public static int call_set_media_status(int call_id, int status) {
    return pjsuaJNI.call_set_media_status(call_id, status);
  }

  public static int call_get_stream_stat(int call_id, long med_idx, pjmedia_rtcp_stat rtcp, pjmedia_jb_state jb) {
    // med_idx picks the media stream within the call, and the service passes 0. The service reads
    // rtcp and jb only after a 0 status, and the caller keeps ownership of both.
    return pjsuaJNI.call_get_stream_stat(call_id, med_idx, pjmedia_rtcp_stat.getCPtr(rtcp), rtcp, pjmedia_jb_state.getCPtr(jb), jb);
  }

  public static int player_create(String filename, int[] p_id) {
    return pjsuaJNI.player_create(filename, p_id);
  }

  public static long player_get_duration(int id) {
    return pjsuaJNI.player_get_duration(id);
  }

  public static int player_destroy(int id) {
    return pjsuaJNI.player_destroy(id);
  }

  public static int recorder_create(String filename, int[] p_id) {
    return pjsuaJNI.recorder_create(filename, p_id);
  }

  public static int recorder_destroy(int id) {
    return pjsuaJNI.recorder_destroy(id);
  }

  public static int vid_set_window(int call_id, boolean local, SurfaceView window) {
    return pjsuaJNI.vid_set_window(call_id, local, window);
  }

  public static int vid_switch_camera(int call_id, boolean front) {
    return pjsuaJNI.vid_switch_camera(call_id, front);
  }

  public static int zrtp_set_sas_verified(int call_id, boolean verified) {
    return pjsuaJNI.zrtp_set_sas_verified(call_id, verified);
  }

  public static boolean zrtp_is_sas_verified(int call_id) {
    return pjsuaJNI.zrtp_is_sas_verified(call_id);
  }

  public static String zrtp_get_sas(int call_id) {
    return pjsuaJNI.zrtp_get_sas(call_id);
  }

}
