/*
 * Replacement server: the ticketing library's dataportal (POST {base}/portals/dataportal, base
 * https://www.tickets.example). It speaks the envelope and body encodings the library's network
 * code sends and reads:
 *  - request: <mserviceRequest><portal/><device/><processes><process act lang><ident><alias/>
 *    <scode type/></ident><data>...</data></process></processes></mserviceRequest>, as a BASE64 body
 *    "NN{appVersion}#{base64(xml)}" (E-CODE 0), an ENCRYPTED body base64(uid bytes + RC4(key, xml))
 *    (E-CODE 1; uid and key are the ones the server handed out at login), or plain XML;
 *  - reply: <mserviceResponse><processes><process>{payload}</process></processes></mserviceResponse>
 *    without whitespace between elements, or <mserviceResponse error="n"><error>text</error>...;
 *    encoded the way the request came: Base64, Base64(RC4(key, xml)) without uid, or plain.
 * Each process name (act) has a handler; handlers are registered with process(act, handler), in
 * this file for the start-up processes and in their own files for the others. Accounts (mobile
 * number, PIN, uid, key, tickets, news) live in memory; the data set is stubs/server/data/dataportal.
 */
package replacement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Dataportal implements ReplacementServer.Endpoint {

    /** Answers one process: returns the reply payload (one element), or throws a Fault. */
    public interface Handler {
        String handle(Call call) throws Exception;
    }

    /** An error reply: <mserviceResponse error="code"><error>message</error></mserviceResponse>. */
    public static final class Fault extends Exception {
        public final int code;

        public Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** How the request body came, and so how the reply goes back (the E-CODE values 0, 1, none). */
    public enum Encoding { BASE64, ENCRYPTED, PLAIN }

    /** A purchased ticket of an account: its <berechtigung> element and its state. */
    public static final class Ticket {
        public final String id;
        public final int kvp;
        public final String xml;
        public boolean confirmed;
        public String status = "0";

        public Ticket(String id, int kvp, String xml) {
            this.id = id;
            this.kvp = kvp;
            this.xml = xml;
        }
    }

    /** A customer account: sign-in data, the uid/key handed out at login, tickets and news. */
    public static final class Account {
        public final String mobile;
        public final String uid;
        public final String key;
        public String pinMd5;
        public int orgId;
        /** Free fields of other processes (name, firstName, birthDate, email, ...). */
        public final Map<String, String> data = new LinkedHashMap<>();
        public final Map<String, Ticket> tickets = new LinkedHashMap<>();
        /** News not yet fetched: {title, text}. */
        public final List<String[]> news = new ArrayList<>();

        Account(String mobile, String pin, String uid, String key) {
            this.mobile = mobile;
            this.pinMd5 = pin.length() == 32 ? pin.toLowerCase() : md5(pin);
            this.uid = uid;
            this.key = key;
        }
    }

    /** One decoded process of a request. */
    public static final class Call {
        public final String act;
        public final String lang;
        public final String alias;
        public final String scode;
        /** 2: scode is the MD5 of the PIN; 0: no PIN. */
        public final int scodeType;
        public final Encoding encoding;
        /** The account whose uid prefixed an encrypted body, else the one the alias names, or null. */
        public final Account account;
        public final Element request;
        public final Element process;
        /** The process's <data> element (CONTENT, or <TAG>CONTENT</TAG>). */
        public final Element data;

        Call(Element request, Element process, Encoding encoding, Account encryptedFor) {
            this.request = request;
            this.process = process;
            this.encoding = encoding;
            this.act = process.getAttribute("act");
            this.lang = process.getAttribute("lang");
            Element ident = child(process, "ident");
            this.alias = ident == null ? "" : textOf(child(ident, "alias"));
            Element sc = ident == null ? null : child(ident, "scode");
            this.scode = textOf(sc);
            this.scodeType = sc == null || sc.getAttribute("type").isEmpty() ? 0 : Integer.parseInt(sc.getAttribute("type"));
            this.data = child(process, "data");
            this.account = encryptedFor != null ? encryptedFor : accountByAlias(alias);
        }

        /** The first element of the data: the TAG element, or CONTENT's first element; null if none. */
        public Element content() {
            return first(data);
        }

        /** Text of the data (e.g. CONTENT sent without TAG). */
        public String text() {
            return textOf(data);
        }

        /** Text of the first element named tag anywhere in the data, "" if there is none. */
        public String text(String tag) {
            NodeList list = data == null ? null : data.getElementsByTagName(tag);
            return list == null || list.getLength() == 0 ? "" : textOf((Element) list.item(0));
        }

        /** Attribute of the first element named tag anywhere in the data, "" if there is none. */
        public String attr(String tag, String attribute) {
            NodeList list = data == null ? null : data.getElementsByTagName(tag);
            return list == null || list.getLength() == 0 ? "" : ((Element) list.item(0)).getAttribute(attribute);
        }

        /** Whether the data holds an element named tag. */
        public boolean has(String tag) {
            return data != null && data.getElementsByTagName(tag).getLength() > 0;
        }

        /** Attribute of the request's <device> (deviceId, appVersion ...). */
        public String device(String attribute) {
            Element device = child(request, "device");
            return device == null ? "" : device.getAttribute(attribute);
        }

        /** The signed-in account: known alias (uid or mobile) and, when a PIN is sent, the right one. */
        public Account requireAccount() throws Fault {
            if (account == null) {
                throw new Fault(10, "Ihre Sitzung ist abgelaufen. Bitte melden Sie sich erneut an.");
            }
            if (scodeType == 2 && !account.pinMd5.equalsIgnoreCase(scode)) {
                throw new Fault(3, "Die PIN ist falsch.");
            }
            return account;
        }
    }

    private static final Map<String, Handler> HANDLERS = new LinkedHashMap<>();
    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static int nextUid = 48150001;

    static {
        StartupProcesses.register();
    }

    /** Registers the handler of a process name (act), e.g. "generic.ListOrganisationProzess". */
    public static synchronized void process(String act, Handler handler) {
        HANDLERS.put(act, handler);
    }

    /** Whether a handler is registered for the process name (a file that only fills a gap asks first). */
    public static synchronized boolean hasProcess(String act) {
        return HANDLERS.containsKey(act);
    }

    /** The account of a mobile number; created with a fresh uid and key (and the news of the data set) if new. */
    public static synchronized Account account(String mobile, String pin) {
        Account account = accountByMobile(mobile);
        if (account == null) {
            byte[] key = new byte[12];
            RANDOM.nextBytes(key);
            StringBuilder hex = new StringBuilder();
            for (byte b : key) hex.append(String.format("%02x", b));
            account = new Account(mobile, pin, String.valueOf(nextUid++), hex.toString());
            for (String[] row : csv("news.csv")) account.news.add(row);
            ACCOUNTS.put(account.uid, account);
        }
        return account;
    }

    public static synchronized Account accountByUid(String uid) {
        return ACCOUNTS.get(uid);
    }

    public static synchronized Account accountByMobile(String mobile) {
        for (Account a : ACCOUNTS.values()) {
            if (a.mobile.equals(mobile)) return a;
        }
        return null;
    }

    static synchronized Account accountByAlias(String alias) {
        Account a = ACCOUNTS.get(alias);
        return a != null ? a : alias.isEmpty() ? null : accountByMobile(alias);
    }

    @Override
    public ReplacementServer.Reply handle(ReplacementServer.Request request) throws IOException {
        String body = new String(request.body, StandardCharsets.ISO_8859_1).trim();
        Encoding encoding;
        Account encryptedFor = null;
        String xml;
        int hash = body.length() > 2 && Character.isDigit(body.charAt(0)) && Character.isDigit(body.charAt(1))
                ? 2 + Integer.parseInt(body.substring(0, 2)) : -1;
        if (body.startsWith("<")) {
            encoding = Encoding.PLAIN;
            xml = new String(request.body, StandardCharsets.UTF_8);
        } else if (hash > 0 && hash < body.length() && body.charAt(hash) == '#') {
            encoding = Encoding.BASE64;
            xml = new String(Base64.getMimeDecoder().decode(body.substring(hash + 1)), StandardCharsets.UTF_8);
        } else {
            encoding = Encoding.ENCRYPTED;
            byte[] bytes = Base64.getMimeDecoder().decode(body);
            xml = null;
            for (Account a : accounts()) {
                byte[] uid = a.uid.getBytes(StandardCharsets.ISO_8859_1);
                if (bytes.length > uid.length && Arrays.equals(uid, Arrays.copyOf(bytes, uid.length))) {
                    String plain = new String(rc4(a.key, Arrays.copyOfRange(bytes, uid.length, bytes.length)), StandardCharsets.ISO_8859_1);
                    if (plain.startsWith("<")) {
                        encryptedFor = a;
                        xml = plain;
                        break;
                    }
                }
            }
            if (xml == null) {
                // no session for this uid: a plain error, Base64 encoded (the app reads it as such)
                return encode(error(10, "Ihre Sitzung ist abgelaufen. Bitte melden Sie sich erneut an."), Encoding.BASE64, null);
            }
        }
        return encode(answer(xml, encoding, encryptedFor), encoding, encryptedFor);
    }

    /** The reply XML to a decoded request. */
    static String answer(String xml, Encoding encoding, Account encryptedFor) {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return error(1, "Ungültige Anfrage");
        }
        StringBuilder out = new StringBuilder("<processes>");
        NodeList processes = root.getElementsByTagName("process");
        for (int i = 0; i < processes.getLength(); i++) {
            Element process = (Element) processes.item(i);
            Call call = new Call(root, process, encoding, encryptedFor);
            Handler handler;
            synchronized (Dataportal.class) {
                handler = HANDLERS.get(call.act);
            }
            try {
                if (handler == null) throw new Fault(1, "Unbekannter Prozess: " + call.act);
                String payload = handler.handle(call);
                out.append("<process id=\"").append(escape(process.getAttribute("id"))).append("\">")
                        .append(payload == null || payload.isEmpty() ? "<ok/>" : payload).append("</process>");
            } catch (Fault f) {
                return error(f.code, f.getMessage());
            } catch (Exception e) {
                return error(1, "Serverfehler: " + e);
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse>" + out + "</processes></mserviceResponse>";
    }

    static String error(int code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"" + code + "\"><error>"
                + escape(message) + "</error></mserviceResponse>";
    }

    /** Encodes the reply as the request was: Base64 of ISO-8859-1, Base64 of RC4 (no uid), or plain. */
    static ReplacementServer.Reply encode(String xml, Encoding encoding, Account account) {
        switch (encoding) {
            case PLAIN:
                return ReplacementServer.Reply.text("text/xml; charset=UTF-8", xml);
            case ENCRYPTED:
                return ReplacementServer.Reply.text("text/plain",
                        Base64.getEncoder().encodeToString(rc4(account.key, xml.getBytes(StandardCharsets.ISO_8859_1))));
            default:
                return ReplacementServer.Reply.text("text/plain",
                        Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.ISO_8859_1)));
        }
    }

    private static synchronized List<Account> accounts() {
        return new ArrayList<>(ACCOUNTS.values());
    }

    static byte[] rc4(String key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "RC4"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // helpers for handlers

    /** MD5 of a PIN as the app sends it (32 lower-case hex digits). */
    public static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String escape(Object value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** <tag>escaped text</tag>. */
    public static String el(String tag, Object text) {
        return "<" + tag + ">" + escape(text) + "</" + tag + ">";
    }

    /** <tag a1="v1" a2="v2" .../>, attributes as name, value pairs (escaped). */
    public static String empty(String tag, Object... attributes) {
        return open(tag, attributes).replaceFirst(">$", "/>");
    }

    /** <tag a1="v1" ...> (close it with "</tag>"). */
    public static String open(String tag, Object... attributes) {
        StringBuilder sb = new StringBuilder("<").append(tag);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            sb.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
        }
        return sb.append('>').toString();
    }

    /** A file of the data set, stubs/server/data/dataportal/{name}. */
    public static byte[] data(String name) throws IOException {
        return ReplacementServer.data("dataportal" + File.separator + name);
    }

    public static boolean hasData(String name) {
        return new File(new File(ReplacementServer.dataDir(), "dataportal"), name).isFile();
    }

    /** The rows of a ';'-separated file of the data set, without '#' comments and blank lines. */
    public static List<String[]> csv(String name) {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : new String(data(name), StandardCharsets.UTF_8).split("\r?\n")) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.split(";", -1));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    static Element child(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) return (Element) n;
        }
        return null;
    }

    static Element first(Element parent) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    static String textOf(Element e) {
        return e == null ? "" : e.getTextContent();
    }
}
