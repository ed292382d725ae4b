/*
 * Defines Java constants for call flags, each taking its int value from a pjsuaJNI getter when the
 * enum class is initialised. swigValue returns that int, and swigToEnum maps an int back to its
 * constant.
 */
package org.welrivel.jni;

public enum pjsua_call_flag {
  PJSUA_CALL_UNHOLD(pjsuaJNI.PJSUA_CALL_UNHOLD_get()),
  PJSUA_CALL_UPDATE_CONTACT(pjsuaJNI.PJSUA_CALL_UPDATE_CONTACT_get()),
  PJSUA_CALL_INCLUDE_DISABLED_MEDIA(pjsuaJNI.PJSUA_CALL_INCLUDE_DISABLED_MEDIA_get());

  public final int swigValue() {
    return swigValue;
  }

  public static pjsua_call_flag swigToEnum(int swigValue) {
    pjsua_call_flag[] swigValues = pjsua_call_flag.class.getEnumConstants();
    // A fast path applies when the value equals a constant's position: with values 0, 1, 2 in
    // order, input 1 returns the second constant directly. Otherwise every constant is scanned,
    // and an unmatched value throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (pjsua_call_flag swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + pjsua_call_flag.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private pjsua_call_flag() {
    // Takes the shared counter, so an unvalued constant gets the previous constant's value plus
    // one.
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private pjsua_call_flag(int swigValue) {
    this.swigValue = swigValue;
    // Moves the counter past this value, so an unvalued constant declared after this one gets
    // value plus one.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private pjsua_call_flag(pjsua_call_flag swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
