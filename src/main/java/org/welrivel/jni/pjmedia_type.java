/*
 * Mirrors the native media-type constants as a Java enum. Each constant's number is read from
 * pjsuaJNI during class loading, and swigValue hands it back to native calls.
 */
package org.welrivel.jni;

public enum pjmedia_type {
  PJMEDIA_TYPE_NONE(pjsuaJNI.PJMEDIA_TYPE_NONE_get()),
  PJMEDIA_TYPE_AUDIO(pjsuaJNI.PJMEDIA_TYPE_AUDIO_get()),
  PJMEDIA_TYPE_VIDEO(pjsuaJNI.PJMEDIA_TYPE_VIDEO_get());

  public final int swigValue() {
    return swigValue;
  }

  public static pjmedia_type swigToEnum(int swigValue) {
    pjmedia_type[] swigValues = pjmedia_type.class.getEnumConstants();
    // Lookup first tries the array slot whose index equals the value, then scans every constant,
    // then throws. With native values 0, 1, 2, a value of 1 is found at index 1 directly. With
    // values 0, 5, 6, a 5 fails the slot check and is found by the scan.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (pjmedia_type swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + pjmedia_type.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private pjmedia_type() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private pjmedia_type(int swigValue) {
    // Each valued constant moves the counter one past its value, so a later constant built without
    // a value would take the next number.
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private pjmedia_type(pjmedia_type swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
