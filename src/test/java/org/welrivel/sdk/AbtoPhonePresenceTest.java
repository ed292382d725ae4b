/*
 * Follows a buddy's presence as the phone sees it through a presence subscription. The buddy is a
 * second account on the same phone, so registering it, publishing a status for it and
 * unregistering it drive the states the listener reports for the buddy's URI. Removing the buddy
 * ends the subscription.
 */
package org.welrivel.sdk;

import org.junit.Test;
import org.welrivel.api.SipManager.PresenceStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AbtoPhonePresenceTest extends SdkTestCase {

    @Test
    public void buddyStatesFollowItsRegistrationAndPublishedPresence() throws Exception {
        registerPhone();
        String buddy = "9121230002", token = newUser(buddy).sipToken, uri = "<sip:" + buddy + "@" + domain + ">";
        List<PresenceStatus> states = new ArrayList<>();
        List<String> docs = new ArrayList<>();
        phone.setPresenceListener((contact, status, xml) -> {
            if (contact.equals(uri)) states.add(status);
            docs.add(xml);
        });
        // Adding the buddy sends a presence SUBSCRIBE. The first state reported is OFFLINE,
        // because the buddy has not registered yet.
        phone.addBuddy(uri);
        waitFor(() -> states.size() == 1);
        assertEquals("presence", last("SUBSCRIBE").header("Event"));

        // the buddy is an account of this phone too: registered, it comes online
        long buddyAccount = phone.getConfig().addAccount(domain, null, buddy, token, null, null, 300, false);
        // Registering again brings the buddy's account up, so its state turns ONLINE.
        phone.register();
        waitFor(() -> states.contains(PresenceStatus.ONLINE));
        // The note is sent in a PUBLISH and comes back in the presence document the listener gets.
        phone.setPresence(buddyAccount, PresenceStatus.BUSY, "in a meeting");
        waitFor(() -> states.contains(PresenceStatus.BUSY));
        assertTrue(last("PUBLISH").body.contains("<note>in a meeting</note>"));
        assertTrue(docs.get(docs.size() - 1).contains("in a meeting"));
        phone.unregister(buddyAccount);
        waitFor(() -> states.size() > 2 && states.get(states.size() - 1) == PresenceStatus.OFFLINE);
        assertEquals(PresenceStatus.OFFLINE, states.get(0));

        phone.removeBuddy(uri);
        // Removing the buddy unsubscribes with Expires 0.
        waitFor(() -> "0".equals(last("SUBSCRIBE").header("Expires")));
        assertEquals(Arrays.asList(PresenceStatus.OFFLINE, PresenceStatus.ONLINE), states.subList(0, 2));
    }
}
