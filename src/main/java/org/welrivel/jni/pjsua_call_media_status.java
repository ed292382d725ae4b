/*
 * Carries the native call-media states into Java. Each constant holds the number pjsuaJNI reports
 * for it, swigValue gives that number back, and swigToEnum turns a number from native code into
 * the constant.
 */
package org.welrivel.jni;

public enum pjsua_call_media_status {
  PJSUA_CALL_MEDIA_NONE(pjsuaJNI.PJSUA_CALL_MEDIA_NONE_get()),
  PJSUA_CALL_MEDIA_ACTIVE(pjsuaJNI.PJSUA_CALL_MEDIA_ACTIVE_get()),
  PJSUA_CALL_MEDIA_LOCAL_HOLD(pjsuaJNI.PJSUA_CALL_MEDIA_LOCAL_HOLD_get()),
  PJSUA_CALL_MEDIA_REMOTE_HOLD(pjsuaJNI.PJSUA_CALL_MEDIA_REMOTE_HOLD_get()),
  PJSUA_CALL_MEDIA_ERROR(pjsuaJNI.PJSUA_CALL_MEDIA_ERROR_get());

  public final int swigValue() {
    return swigValue;
  }

  public static pjsua_call_media_status swigToEnum(int swigValue) {
    pjsua_call_media_status[] swigValues = pjsua_call_media_status.class.getEnumConstants();
    // When the value is in range and the constant at that index holds it, no scan is needed. A
    // value no constant holds ends in IllegalArgumentException: -1 skips the shortcut, matches
    // nothing and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (pjsua_call_media_status swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + pjsua_call_media_status.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private pjsua_call_media_status() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private pjsua_call_media_status(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private pjsua_call_media_status(pjsua_call_media_status swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter lives in a nested class because enum constructors cannot touch the enum's own
   * static fields. It matters only for constants declared without a value.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
