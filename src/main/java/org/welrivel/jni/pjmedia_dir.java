/*
 * Maps the native media-direction constants to Java constants and back; their numbers are fetched
 * from pjsuaJNI when the enum is loaded.
 */
package org.welrivel.jni;

public enum pjmedia_dir {
  PJMEDIA_DIR_NONE(pjsuaJNI.PJMEDIA_DIR_NONE_get()),
  PJMEDIA_DIR_ENCODING(pjsuaJNI.PJMEDIA_DIR_ENCODING_get()),
  PJMEDIA_DIR_DECODING(pjsuaJNI.PJMEDIA_DIR_DECODING_get()),
  PJMEDIA_DIR_ENCODING_DECODING(pjsuaJNI.PJMEDIA_DIR_ENCODING_DECODING_get());

  public final int swigValue() {
    return swigValue;
  }

  public static pjmedia_dir swigToEnum(int swigValue) {
    pjmedia_dir[] swigValues = pjmedia_dir.class.getEnumConstants();
    // The fast path reads a value straight from the array when it equals its own position;
    // otherwise the loop scans every constant. If the native values were 0 to 3, swigToEnum(2)
    // returns index 2 at once, while 9 matches none and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (pjmedia_dir swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + pjmedia_dir.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private pjmedia_dir() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private pjmedia_dir(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private pjmedia_dir(pjmedia_dir swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter sits in a nested class because an enum constructor may not read the enum's own
   * static fields. Each valued constructor sets it one past its value.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
