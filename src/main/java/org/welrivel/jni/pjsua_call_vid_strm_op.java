/*
 * Two video-stream operations, start and stop transmitting, whose numbers are taken from pjsuaJNI
 * at class load and can be turned back into constants by swigToEnum.
 */
package org.welrivel.jni;

public enum pjsua_call_vid_strm_op {
  PJSUA_CALL_VID_STRM_START_TRANSMIT(pjsuaJNI.PJSUA_CALL_VID_STRM_START_TRANSMIT_get()),
  PJSUA_CALL_VID_STRM_STOP_TRANSMIT(pjsuaJNI.PJSUA_CALL_VID_STRM_STOP_TRANSMIT_get());

  public final int swigValue() {
    return swigValue;
  }

  public static pjsua_call_vid_strm_op swigToEnum(int swigValue) {
    pjsua_call_vid_strm_op[] swigValues = pjsua_call_vid_strm_op.class.getEnumConstants();
    // With two constants, a value of 0 or 1 is checked against its own slot first. Any other value
    // is searched for in the loop and throws if absent, so callers must pass a number native code
    // defined.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (pjsua_call_vid_strm_op swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + pjsua_call_vid_strm_op.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private pjsua_call_vid_strm_op() {
    // Takes the counter and then advances it, which numbers a value-less constant one after the
    // previous constant.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private pjsua_call_vid_strm_op(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private pjsua_call_vid_strm_op(pjsua_call_vid_strm_op swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
