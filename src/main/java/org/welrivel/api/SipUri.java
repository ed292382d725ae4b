/*
 * Parses SIP contact strings into their parts and writes them back out. parseSipContact peels the
 * string from the outside in. It takes the display name and angle brackets first, then a
 * recognised scheme, then the ;-parameters, and last the user@domain split. parseSipUri reuses it
 * for addresses without a user part and splits the domain into host and port. getUri and toString
 * rebuild a string from the parsed parts, with the transport lowercased.
 */
package org.welrivel.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parsing of SIP contacts ("Name" &lt;sip:user@domain;params&gt;) and SIP URIs.
 */
public final class SipUri {

    private SipUri() {
    }

    public static class ParsedSipContactInfos {
        public String displayName = "";
        public String userName = "";
        public String domain = "";
        public String scheme = "";
        public String transport = "";
        /**
         * LinkedHashMap keeps parameters in the order they were parsed, so getUri writes them back
         * in that order. A null value marks a parameter written without '='.
         */
        public Map<String, String> params = new LinkedHashMap<String, String>();

        /**
         * @param includeDisplayName whether the display name is written in front of the URI
         * @return the contact as "Name" &lt;scheme:user@domain;transport=x&gt;
         */
        public String toString(boolean includeDisplayName) {
            StringBuilder sb = new StringBuilder();
            if (includeDisplayName && displayName.length() > 0) {
                sb.append('"').append(displayName).append("\" ");
            }
            // The URI is bracketed even when no display name is written.
            sb.append('<').append(getUri()).append('>');
            return sb.toString();
        }

        /**
         * @return scheme:user@domain;transport=x;params, without display name nor brackets
         */
        public String getUri() {
            StringBuilder sb = new StringBuilder();
            // An empty scheme is written as sip.
            sb.append(scheme.length() > 0 ? scheme : "sip").append(':');
            if (userName.length() > 0) {
                sb.append(userName);
                // The @ is written only when both user and domain are non-empty, so a bare user
                // gives sip:alice.
                if (domain.length() > 0) sb.append('@');
            }
            sb.append(domain);
            if (transport.length() > 0) {
                sb.append(";transport=").append(transport.toLowerCase());
            }
            // Example: parsing "Bob" <sip:bob@host:5062;transport=TCP;lr> and then calling getUri
            // gives sip:bob@host:5062;transport=tcp;lr.
            for (Map.Entry<String, String> e : params.entrySet()) {
                sb.append(';').append(e.getKey());
                if (e.getValue() != null) sb.append('=').append(e.getValue());
            }
            return sb.toString();
        }
    }

    public static class ParsedSipUriInfos {
        public String scheme = "sip";
        public String domain = "";
        public String host = "";
        public int port = 5060;
    }

    /**
     * Parse a contact such as "Name" &lt;sip:user@domain;transport=tcp&gt;, sip:user@domain, user@domain or user.
     * Absent parts are empty strings.
     */
    public static ParsedSipContactInfos parseSipContact(String sipContact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        if (sipContact == null) return infos;
        String s = sipContact.trim();
        int lt = s.indexOf('<');
        if (lt >= 0) {
            String name = s.substring(0, lt).trim();
            // The length check keeps a lone quote from being stripped with substring(1, 0), which
            // would throw.
            if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
                name = name.substring(1, name.length() - 1);
            }
            infos.displayName = name;
            int gt = s.indexOf('>', lt);
            // If the closing > is missing, everything after < is kept.
            s = gt > lt ? s.substring(lt + 1, gt) : s.substring(lt + 1);
        }
        int colon = s.indexOf(':');
        // colon > 0, so a leading colon is never taken as a scheme. An unrecognised prefix such as
        // user:pass@host leaves the string whole and the scheme empty.
        if (colon > 0) {
            String scheme = s.substring(0, colon).toLowerCase();
            if (scheme.equals("sip") || scheme.equals("sips") || scheme.equals("tel")) {
                infos.scheme = scheme;
                s = s.substring(colon + 1);
            }
        }
        int semi = s.indexOf(';');
        if (semi >= 0) {
            // Empty segments from ;; are skipped. The transport parameter, matched in any case,
            // goes to its own field, and a later duplicate key overwrites an earlier one.
            for (String p : s.substring(semi + 1).split(";")) {
                if (p.length() == 0) continue;
                int eq = p.indexOf('=');
                String k = eq >= 0 ? p.substring(0, eq) : p;
                String v = eq >= 0 ? p.substring(eq + 1) : null;
                if (k.equalsIgnoreCase("transport")) {
                    infos.transport = v == null ? "" : v;
                } else {
                    infos.params.put(k, v);
                }
            }
            s = s.substring(0, semi);
        }
        // The split is at the last @, so an @ inside the user part stays in userName. With no @,
        // the whole rest becomes the user name and the domain stays empty.
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            infos.userName = s.substring(0, at);
            infos.domain = s.substring(at + 1);
        } else {
            infos.userName = s;
        }
        return infos;
    }

    /**
     * Parse a URI without user part, such as the registrar URI sip:domain[:port][;transport=x].
     */
    public static ParsedSipUriInfos parseSipUri(String sipUri) {
        ParsedSipUriInfos infos = new ParsedSipUriInfos();
        if (sipUri == null) return infos;
        ParsedSipContactInfos c = parseSipContact(sipUri);
        if (c.scheme.length() > 0) infos.scheme = c.scheme;
        // A registrar URI such as sip:example.org:5070 has no @, so the host ends up in userName
        // and is taken from there.
        infos.domain = c.domain.length() > 0 ? c.domain : c.userName;
        infos.host = infos.domain;
        int colon = infos.domain.lastIndexOf(':');
        // The ] test skips colons inside an IPv6 literal. [::1]:5070 splits into host [::1] and
        // port 5070, while [::1] alone keeps port 5060.
        if (colon > 0 && infos.domain.indexOf(']') < colon) {
            infos.host = infos.domain.substring(0, colon);
            try {
                infos.port = Integer.parseInt(infos.domain.substring(colon + 1));
            } catch (NumberFormatException e) {
                // A non-numeric port falls back to 5060, with the host already cut off before the
                // colon.
                infos.port = 5060;
            }
        }
        return infos;
    }
}
