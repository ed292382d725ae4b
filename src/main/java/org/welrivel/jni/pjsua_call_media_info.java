/*
 * Wraps a native media-info struct by holding its address in swigCPtr. Each getter and setter
 * passes that address and this object to the matching pjsuaJNI accessor. Enum fields cross as
 * ints, through swigValue on the way in and swigToEnum on the way out. The public constructor
 * allocates a struct that this wrapper owns. The protected constructor can wrap an existing
 * address without ownership. delete frees only owned memory and is also run by finalize.
 */
package org.welrivel.jni;

public class pjsua_call_media_info {
  private long swigCPtr;
  protected boolean ownsNative;

  protected pjsua_call_media_info(long cPtr, boolean cMemoryOwn) {
    ownsNative = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(pjsua_call_media_info obj) {
    // A null wrapper maps to address 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (ownsNative) {
        // Ownership is cleared before the native free, so a repeated or concurrent delete cannot
        // free the same struct twice.
        ownsNative = false;
        pjsuaJNI.delete_pjsua_call_media_info(swigCPtr);
      }
      // The address is zeroed even when not owned, which detaches the wrapper and makes later
      // delete calls do nothing.
      swigCPtr = 0;
    }
  }

  public void setType(pjmedia_type value) {
    pjsuaJNI.pjsua_call_media_info_type_set(swigCPtr, this, value.swigValue());
  }

  public pjmedia_type getType() {
    return pjmedia_type.swigToEnum(pjsuaJNI.pjsua_call_media_info_type_get(swigCPtr, this));
  }

  public void setDir(pjmedia_dir value) {
    pjsuaJNI.pjsua_call_media_info_dir_set(swigCPtr, this, value.swigValue());
  }

  public pjmedia_dir getDir() {
    return pjmedia_dir.swigToEnum(pjsuaJNI.pjsua_call_media_info_dir_get(swigCPtr, this));
  }

  public void setStatus(pjsua_call_media_status value) {
    pjsuaJNI.pjsua_call_media_info_status_set(swigCPtr, this, value.swigValue());
  }

  public pjsua_call_media_status getStatus() {
    return pjsua_call_media_status.swigToEnum(pjsuaJNI.pjsua_call_media_info_status_get(swigCPtr, this));
  }

  public void setIndex(long value) {
    pjsuaJNI.pjsua_call_media_info_index_set(swigCPtr, this, value);
  }

  public long getIndex() {
    return pjsuaJNI.pjsua_call_media_info_index_get(swigCPtr, this);
  }

  public pjsua_call_media_info() {
    this(pjsuaJNI.new_pjsua_call_media_info(), true);
  }

}
