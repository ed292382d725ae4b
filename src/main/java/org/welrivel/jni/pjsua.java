package org.welrivel.jni;

public class pjsua {
  public static int vid_set_capturer_rotation(int call_id, int rotation) {
    return pjsuaJNI.vid_set_capturer_rotation(call_id, rotation);
  }

  public static int vid_set_preview_rotation(int call_id, int rotation) {
    return pjsuaJNI.vid_set_preview_rotation(call_id, rotation);
  }

  public static pj_str_t get_error_message(int status) {
    return new pj_str_t(pjsuaJNI.get_error_message(status), true);
  }

}
