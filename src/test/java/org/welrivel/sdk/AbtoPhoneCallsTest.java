/*
 * Checks the phone's call handling against the test server's SIP side, with each test starting
 * from a phone that registerPhone has registered. Call outcomes arrive through listeners that
 * SdkTestCase wires into the volatile fields incoming and disconnected, or into lists made here,
 * and the tests poll them with waitFor. The tests cover answering and rejecting, the call log that
 * those two calls leave, local and remote hold through re-INVITE directions, transfer by REFER,
 * and DTMF tones sent and received in INFO requests.
 */
package org.welrivel.sdk;

import org.junit.Test;
import org.welrivel.utils.CallLog;

import java.util.ArrayList;
import java.util.List;

import standin.Sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AbtoPhoneCallsTest extends SdkTestCase {

    /** An answered call the stand-in ends, then a call the phone rejects. */
    private void answeredThenRejected() throws Exception {
        registerPhone();
        answeredCall("7130").hangup();
        waitFor(() -> disconnected == 200);
        // Cleared so that the next wait sees the second call rather than the first call's contact.
        incoming = null;
        Sip.Dialog d = server.sip().call(USER, "7131");
        waitFor(() -> incoming != null);
        phone.rejectCall();
        // 486 (Busy Here) is the final status the rejection sends. Waiting until the dialog's
        // status is done as well means the get() below returns at once.
        waitFor(() -> d.status().isDone() && disconnected == 486);
        assertEquals(486, (int) d.status().get());
    }

    @Test
    public void incomingCallsAreAnsweredOrRejected() throws Exception {
        answeredThenRejected();
        assertTrue(server.sip().dialogs().isEmpty());
        assertEquals(AbtoPhone.INVALID_CALL_ID, phone.getActiveCallId());
    }

    @Test
    public void callLogListsReadsAndRemovesTheCallsRows() throws Exception {
        answeredThenRejected();
        List<CallLog> log = phone.getCallLog(0);
        // The two calls make two rows, newest first: the rejected call from 7131 is logged as
        // missed, and the answered 7130 call as incoming.
        assertEquals(2, log.size());
        assertEquals(1, phone.getCallLog(1).size());
        CallLog missed = log.get(0), answered = log.get(1);
        assertEquals(CallLog.MISSED_TYPE, missed.getType());
        assertEquals(CallLog.INCOMING_TYPE, answered.getType());
        assertEquals("7131", phone.getCallLogById(missed.getId()).getNumber());
        phone.removeCallLog(missed.getId());
        assertNull(phone.getCallLogById(missed.getId()));
        assertEquals(1, phone.getCallLog(0).size());
        phone.removeAllCallLogs();
        assertTrue(phone.getCallLog(0).isEmpty());
    }

    @Test
    public void holdRetrieveAndTheFarEndsHold() throws Exception {
        registerPhone();
        Sip.Dialog d = answeredCall("7130");
        List<OnCallHeldListener.HoldState> held = new ArrayList<>();
        phone.setOnCallHeldListener(held::add);
        // holdRetriveCall toggles. The first call holds and sends a re-INVITE offering a=sendonly,
        // and the second retrieves with a=sendrecv. Each change reports a HoldState to the
        // listener.
        phone.holdRetriveCall();
        waitFor(() -> held.size() == 1);
        assertEquals(OnCallHeldListener.HoldState.LOCAL_HOLD, held.get(0));
        assertTrue(last("INVITE").body.contains("a=sendonly"));
        phone.holdRetriveCall();
        waitFor(() -> held.size() == 2);
        assertEquals(OnCallHeldListener.HoldState.ACTIVE, held.get(1));
        assertTrue(last("INVITE").body.contains("a=sendrecv"));
        // A minimal SDP offer. The far end re-INVITEs with it plus a direction line, and the phone
        // reports sendonly as REMOTE_HOLD and sendrecv as ACTIVE again.
        String offer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 0\r\n";
        assertEquals(200, (int) d.request("INVITE", "application/sdp", offer + "a=sendonly\r\n").get());
        waitFor(() -> held.size() == 3);
        assertEquals(OnCallHeldListener.HoldState.REMOTE_HOLD, held.get(2));
        d.request("INVITE", "application/sdp", offer + "a=sendrecv\r\n");
        waitFor(() -> held.size() == 4);
        assertEquals(OnCallHeldListener.HoldState.ACTIVE, held.get(3));
    }

    @Test
    public void transferAndTones() throws Exception {
        registerPhone();
        Sip.Dialog d = answeredCall("7130");
        int callId = phone.getActiveCallId();
        List<String> states = new ArrayList<>();
        phone.setCallTransferListener((id, code, text) -> states.add(id + " " + code + " " + text));
        // The transfer listener gets the call id, SIP code and reason text of the REFER's outcome:
        // transferring to 7131 gives 200 OK, while 5555 gives 404 Not Found.
        phone.callXfer("7131");
        waitFor(() -> states.size() == 1);
        assertEquals(callId + " 200 OK", states.get(0));
        assertEquals("<sip:7131@" + domain + ">", last("REFER").header("Refer-To"));
        phone.callXfer("5555");
        waitFor(() -> states.size() == 2);
        assertEquals(callId + " 404 Not Found", states.get(1));

        // A tone the phone sends goes out as an INFO whose body starts with Signal=5. An incoming
        // application/dtmf-relay INFO is read back as the character after Signal=.
        phone.sendTone('5');
        waitFor(() -> last("INFO") != null);
        assertTrue(last("INFO").body.startsWith("Signal=5"));
        List<Character> tones = new ArrayList<>();
        phone.setToneReceivedListener(tones::add);
        d.request("INFO", "application/dtmf-relay", "Signal=#\r\nDuration=160\r\n");
        waitFor(() -> tones.size() == 1);
        assertEquals('#', (char) tones.get(0));
    }
}
