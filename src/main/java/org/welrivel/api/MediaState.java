package org.welrivel.api;

/**
 * Audio routing state read from the service.
 */
public class MediaState {
    public boolean isMicrophoneMute = false;
    public boolean isSpeakerphoneOn = false;
    public boolean isBluetoothScoOn = false;
}
