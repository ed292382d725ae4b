/*
 * Sends and receives SIP MESSAGE requests through the registered phone, then checks the phone's
 * message store and its message-waiting indication. Sent messages report through the status
 * listener and received ones through the in-message listener. Both end up stored, where they can
 * be listed by party, marked read and removed. A message-summary NOTIFY reaches the MWI listener
 * with the account id, and MWIParser splits its counts.
 */
package org.welrivel.sdk;

import org.junit.Test;
import org.welrivel.api.SipMessage;
import org.welrivel.utils.MWIParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AbtoPhoneMessagingTest extends SdkTestCase {

    @Test
    public void messagesAreSentReceivedAndKept() throws Exception {
        registerPhone();
        // The listeners and the message store give parties in this <sip:user@domain> form.
        String remote = "<sip:7130@" + domain + ">", local = "<sip:" + USER + "@" + domain + ">";
        List<SipMessage> sent = new ArrayList<>();
        List<String> got = new ArrayList<>();
        phone.setTextMessageStatusListener(sent::add);
        phone.setInMessageListener((body, from, to) -> got.add(body + "|" + from + "|" + to));

        phone.sendTextMessage(accountId, "7130", "hello");
        waitFor(() -> sent.size() == 1);
        assertEquals(SipMessage.MESSAGE_TYPE_SENT, sent.get(0).getType());
        assertEquals(200, sent.get(0).getStatus());
        assertEquals("hello", last("MESSAGE").body);
        assertEquals(200, (int) server.sip().message(USER, "7130", "salam").get());
        waitFor(() -> got.size() == 1);
        assertEquals("salam|" + remote + "|" + local, got.get(0));

        // The conversation holds the sent message first and the received one second; listing by
        // the remote party alone finds the same two.
        List<SipMessage> talk = phone.getAllMessages(remote, local);
        assertEquals(2, talk.size());
        assertEquals(2, phone.getAllMessages(remote).size());
        SipMessage in = talk.get(1);
        assertEquals(remote, in.getFrom());
        // Only the received message starts unread, and marking it read empties the unread list.
        assertEquals(Arrays.asList(in.getId()), ids(phone.getUnreadedMessages(local)));
        phone.setMessageRead(in, true);
        assertTrue(phone.getUnreadedMessages(local).isEmpty());
        assertTrue(phone.getMessage(in.getId()).isRead());
        phone.removeMessage(in.getId());
        assertNull(phone.getMessage(in.getId()));
        assertEquals("hello", phone.getAllMessages(remote, local).get(0).getBody());

        String[] mwi = new String[1];
        phone.setMwiEventListener((acc, mime, body) -> mwi[0] = acc + "|" + mime + "|" + body);
        String summary = "Messages-Waiting: yes\r\nVoice-Message: 2/8 (0/2)\r\n";
        server.sip().notify(USER, "message-summary", MWIParser.MWI_MIME_TYPE, summary);
        waitFor(() -> mwi[0] != null);
        assertEquals(accountId + "|" + MWIParser.MWI_MIME_TYPE + "|" + summary, mwi[0]);
        // "Voice-Message: 2/8 (0/2)" gives 2 new and 8 old messages, then 0 new and 2 old urgent
        // ones, in that order.
        assertEquals(Arrays.asList(2, 8, 0, 2), MWIParser.mwiMessageClasses(summary).get(MWIParser.MWI_VOICE_MESSAGE));
    }

    private static List<Long> ids(List<SipMessage> messages) {
        List<Long> ids = new ArrayList<>();
        for (SipMessage m : messages) ids.add(m.getId());
        return ids;
    }
}
