/*
 * Holds one call's state as plain fields with getters and setters, plus three predicates that
 * bucket callState. callState takes the InvState values. isBeforeConfirmed, isOngoing and
 * isAfterEnded together cover all seven values with no overlap, so exactly one of them is true for
 * any of them. The copy constructor duplicates every field, giving a snapshot that later setter
 * calls on the source don't touch.
 */
package org.welrivel.api;

/**
 * State of one call as the SIP service sees it.
 */
public class SipCallSession {

    /**
     * Integer call states; the predicates at the end of the class group them.
     */
    public static final class InvState {
        public static final int NULL = 0;
        public static final int CALLING = 1;
        public static final int INCOMING = 2;
        public static final int EARLY = 3;
        public static final int CONNECTING = 4;
        public static final int CONFIRMED = 5;
        public static final int DISCONNECTED = 6;

        private InvState() {
        }
    }

    /**
     * Marks a session that has no call id yet; callId starts at this value.
     */
    public static final int INVALID_CALL_ID = -1;

    protected int callId = INVALID_CALL_ID;
    /**
     * NULL, the initial state, counts as ended in isAfterEnded. A new session is therefore neither
     * before-confirmed nor ongoing.
     */
    protected int callState = InvState.NULL;
    protected boolean isIncoming;
    protected String remoteContact = "";
    /**
     * Stays -1 until an account is set.
     */
    protected long accId = -1;
    protected int lastStatusCode;
    protected String lastStatusComment = "";
    protected long callStart;
    protected long connectStart;
    protected boolean mediaHasVideo;
    protected boolean isLocalHangup;

    public SipCallSession() {
    }

    /**
     * Copies all eleven fields. The Strings are shared, but String is immutable, so a setter on
     * one copy never shows in the other.
     */
    public SipCallSession(SipCallSession o) {
        callId = o.callId;
        callState = o.callState;
        isIncoming = o.isIncoming;
        remoteContact = o.remoteContact;
        accId = o.accId;
        lastStatusCode = o.lastStatusCode;
        lastStatusComment = o.lastStatusComment;
        callStart = o.callStart;
        connectStart = o.connectStart;
        mediaHasVideo = o.mediaHasVideo;
        isLocalHangup = o.isLocalHangup;
    }

    public int getCallId() {
        return callId;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public void setIncoming(boolean incoming) {
        isIncoming = incoming;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public void setRemoteContact(String remoteContact) {
        this.remoteContact = remoteContact;
    }

    public long getAccId() {
        return accId;
    }

    public void setAccId(long accId) {
        this.accId = accId;
    }

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public String getLastStatusComment() {
        return lastStatusComment;
    }

    public void setLastStatus(int code, String comment) {
        lastStatusCode = code;
        // A null comment becomes the empty string, which keeps the comment non-null through this
        // setter.
        lastStatusComment = comment == null ? "" : comment;
    }

    public long getCallStart() {
        return callStart;
    }

    public void setCallStart(long callStart) {
        this.callStart = callStart;
    }

    /** @return wall-clock time of the answer, 0 if the call was never answered */
    public long getConnectStart() {
        return connectStart;
    }

    public void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
    }

    public boolean isLocalHangup() {
        return isLocalHangup;
    }

    public void setLocalHangup(boolean localHangup) {
        isLocalHangup = localHangup;
    }

    public boolean mediaHasVideo() {
        return mediaHasVideo;
    }

    /**
     * True for CALLING, INCOMING, EARLY and CONNECTING, that is, once the call exists and before
     * it reaches CONFIRMED.
     */
    public boolean isBeforeConfirmed() {
        return callState == InvState.CALLING || callState == InvState.INCOMING
                || callState == InvState.EARLY || callState == InvState.CONNECTING;
    }

    public boolean isOngoing() {
        return callState == InvState.CONFIRMED;
    }

    public boolean isAfterEnded() {
        // NULL counts here too, so a default-constructed session reads as ended. A state outside
        // 0..6 makes all three predicates false.
        return callState == InvState.DISCONNECTED || callState == InvState.NULL;
    }
}
