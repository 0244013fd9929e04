// Loopback stand-in of the payment provider's SOAP services (registration, sync, Pos, Payment) for running and testing the terminal library.
package standin.provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Plain HTTP on 127.0.0.1; every path answers, the operation is the first element of the SOAP body. HEAD
 * answers 200 (503 while {@link #down}). registerApp checks the basic-auth login against {@link #account}
 * and hands out a token and an RSA key; later calls must carry that token (jaastoken), else 401.
 * registerDevice queues a terminal update "merchantAccount=&lt;account&gt;" that syncAction delivers;
 * syncAction asks to SUBMIT batches not yet received and to DELETE received ones, and offers the
 * configs of {@link #config} to terminals of that brand and model on another version. authorise decrypts
 * the card (RSA-OAEP wrapped AES-GCM key, "key:iv:data" in Base64) with the key of the caller's token.
 */
public class Provider {

    public final Map<String, String> logins = new ConcurrentHashMap<>();
    /** Every call received, as "operation" followed by its leaf values "name=value", in arrival order. */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    /** Batches and transactions received, as "terminalId/batchId" and "terminalId/batchId/transactionData". */
    public final List<String> batches = new CopyOnWriteArrayList<>(), transactions = new CopyOnWriteArrayList<>();
    public volatile boolean down;

    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, KeyPair> keys = new ConcurrentHashMap<>();
    private final Map<String, List<String>> updates = new ConcurrentHashMap<>();
    private final Map<String, String[]> configs = new LinkedHashMap<>();
    private final AtomicLong seq = new AtomicLong(8800000000000000L + System.currentTimeMillis() % 1000000 * 1000);
    private HttpServer server;

    /** A login the registration service accepts, in the form the library sends (user@Company.MerchantAccount.account). */
    public Provider account(String login, String password) {
        logins.put(login, password);
        return this;
    }

    /** Publishes a terminal configuration for terminals of brandModel (brand + type), as segments in install order. */
    public synchronized Provider config(String brandModel, String version, String... segments) {
        configs.put(brandModel + "|" + version, segments);
        return this;
    }

    public Provider start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        int code = down ? 503 : 200;
        String body = "";
        if (!down && "POST".equals(x.getRequestMethod())) {
            try {
                body = answer(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                        x.getRequestHeaders().getFirst("authorization"), x.getRequestHeaders().getFirst("jaastoken"));
            } catch (SecurityException e) {
                code = 401;
            } catch (Exception e) {
                code = 500;
                body = fault(e.toString());
            }
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        x.sendResponseHeaders(code, "HEAD".equals(x.getRequestMethod()) || b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    String answer(String body, String auth, String token) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
        Node op = d.getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
        while (op.getNodeType() != Node.ELEMENT_NODE) {
            op = op.getNextSibling();
        }
        String name = op.getLocalName();
        Map<String, String> call = new LinkedHashMap<>();
        call.put(name, "");
        leaves(op, call);
        received.add(call);
        String login = auth == null ? "" : new String(Base64.getDecoder().decode(auth.replaceFirst("(?i)basic ", "")),
                StandardCharsets.UTF_8);
        String user = login.substring(0, Math.max(0, login.indexOf(':')));
        String[] reg = token == null ? null : tokens.get(token);
        if (name.equals("registerApp") ? !login.substring(user.length()).equals(":" + logins.get(user))
                : reg == null || !reg[0].equals(user)) {
            throw new SecurityException();
        }
        StringBuilder r = new StringBuilder();
        String merchant = text(d, "merchantAccount"), terminal = text(d, "terminalId"), psp = "" + seq.incrementAndGet();
        switch (name) {
            case "registerApp":
                String t = Long.toHexString(Double.doubleToLongBits(Math.random())) + psp;
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048);
                keys.put(t, g.generateKeyPair());
                tokens.put(t, new String[] {user, merchant});
                r.append(e("registerAppStatus", "Registered")).append(e("token", t)).append(e("clientSideEncryptionKey",
                        Base64.getEncoder().encodeToString(keys.get(t).getPublic().getEncoded()))).append(
                        "<supportedCurrencies>").append(e("currency", "EUR")).append(e("currency", "PLN")).append(e("currency",
                        "GBP")).append("</supportedCurrencies><associatedMerchants>").append(e("merchantAccount", merchant))
                        .append("</associatedMerchants><supportedPaymentMethods><PosPaymentMethod>").append(e("name", "visa"))
                        .append(e("AID", "A0000000031010")).append("</PosPaymentMethod><PosPaymentMethod>").append(e("name", "mc"))
                        .append(e("AID", "A0000000041010")).append("</PosPaymentMethod></supportedPaymentMethods>");
                break;
            case "registerDevice":
                boolean known = updates.containsKey(terminal);
                updates.computeIfAbsent(terminal, k -> new CopyOnWriteArrayList<>()).add("merchantAccount=" + merchant);
                r.append(e("registerDeviceStatus", known ? "AlreadyRegistered" : "Registered"));
                break;
            case "syncAction":
                r.append(e("errorCode", "")).append(e("errorMessage", "")).append("<actionItems>");
                for (Element i : all(d, "SyncItem")) {
                    String id = text(i, "terminalId") + "/" + text(i, "batchId");
                    r.append("<SyncActionItem>").append(e("action", batches.contains(id) ? "DELETE" : "SUBMIT")).append(e(
                            "terminalId", text(i, "terminalId"))).append(e("batchId", text(i, "batchId"))).append("</SyncActionItem>");
                }
                r.append("</actionItems><terminalUpdates>");
                updates.forEach((id, list) -> {
                    for (String u : list) {
                        r.append("<TerminalUpdateItem>").append(e("id", id + "-" + list.indexOf(u))).append(e("terminalId", id))
                                .append(e("syncToTerminalData", u)).append("</TerminalUpdateItem>");
                    }
                    list.clear();
                });
                r.append("</terminalUpdates><genericConfigItems>").append(configsFor(d, terminal)).append("</genericConfigItems>");
                break;
            case "batchSync":
                for (Element i : all(d, "BatchSync")) {
                    batches.add(text(i, "terminalId") + "/" + text(i, "batchId"));
                }
                r.append(e("status", "ACCEPTED"));
                break;
            case "transactionSync":
                for (Element i : all(d, "TransactionItem")) {
                    transactions.add(text(i, "terminalId") + "/" + text(i, "batchId") + "/" + text(i, "transactionData"));
                }
                r.append(e("status", "ACCEPTED"));
                break;
            case "cancelOrRefund":
            case "scheduleRefund":
            case "refund":
                if (text(d, "originalReference").isEmpty()) {
                    return fault("Original pspReference required");
                }
                r.append(e("pspReference", psp)).append(e("response", "[" + name + "-received]"));
                break;
            case "authorise":
                r.append(authorise(d, keys.get(token), psp));
                break;
            // Any operation not handled above, even a name the service does not define, gets
            // status ACCEPTED here, whereas a real SOAP service answers an operation it does not
            // define with a fault.
            default:
                r.append(e("status", "ACCEPTED"));
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + name + "Response><result>" + r + "</result></" + name + "Response></soap:Body></soap:Envelope>";
    }

    /** Configs for the brand and model the request reports, on a version it does not already hold. */
    private synchronized String configsFor(Document d, String terminal) {
        StringBuilder r = new StringBuilder();
        List<String> held = new ArrayList<>();
        for (Element i : all(d, "ExistingGenericConfigItem")) {
            held.add(text(i, "brandModel") + "|" + text(i, "version"));
        }
        configs.forEach((key, segments) -> {
            String brandModel = key.substring(0, key.indexOf('|'));
            if (!held.contains(key) && held.stream().anyMatch(h -> h.startsWith(brandModel + "|"))) {
                int total = 0;
                for (String s : segments) {
                    total += s.length();
                }
                for (int n = 0; n < segments.length; n++) {
                    r.append("<GenericConfigData>").append(e("terminalId", terminal)).append(e("brandModel", brandModel))
                            .append(e("version", key.substring(brandModel.length() + 1))).append(e("syncToTerminalData",
                            segments[n])).append(e("installOrder", n + 1)).append(e("length", segments[n].length())).append(e(
                            "totalUpdateSegment", segments.length)).append(e("updateSegment", n + 1)).append(e(
                            "updateTotalLength", total)).append("</GenericConfigData>");
                }
            }
        });
        return r.toString();
    }

    private static String authorise(Document d, KeyPair key, String psp) {
        String refusal;
        try {
            String[] p = text(d, "value", "card.encrypted.json").split(":");
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key.getPrivate());
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(p[0])), "AES"),
                    new GCMParameterSpec(128, Base64.getDecoder().decode(p[1])));
            JSONObject card = new JSONObject(new String(aes.doFinal(Base64.getDecoder().decode(p[2])), StandardCharsets.UTF_8));
            String number = card.getString("number").replace(" ", "");
            int sum = 0;
            for (int i = 0; i < number.length(); i++) {
                int n = number.charAt(number.length() - 1 - i) - '0';
                sum += i % 2 == 0 ? n : n * 2 > 9 ? n * 2 - 9 : n * 2;
            }
            Calendar now = Calendar.getInstance();
            int expiry = card.getInt("expiryYear") * 12 + card.getInt("expiryMonth"), today = now.get(Calendar.YEAR) * 12
                    + now.get(Calendar.MONTH) + 1;
            // The result rests only on three checks: a Luhn check of the number, the expiry month
            // against the current month, and the form of the CVC. A real card authorisation is
            // decided by the card's issuer, and its authorisation code is not taken from the last
            // six digits of the reference, as it is below.
            refusal = !number.matches("\\d{12,19}") || sum % 10 != 0 ? "Invalid Card Number" : expiry < today
                    ? "Expired Card" : !card.optString("cvc").matches("\\d{3,4}") ? "CVC Declined" : null;
        } catch (Exception e) {
            return e("pspReference", psp) + e("resultCode", "Error") + e("refusalReason", "Unable to decrypt data");
        }
        return e("pspReference", psp) + e("resultCode", refusal == null ? "Authorised" : "Refused") + e("refusalReason",
                refusal) + e("authCode", refusal == null ? psp.substring(psp.length() - 6) : null);
    }

    private static void leaves(Node n, Map<String, String> into) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                if (c.getChildNodes().getLength() == 1 && c.getFirstChild().getNodeType() == Node.TEXT_NODE) {
                    into.merge(c.getLocalName(), c.getTextContent(), (a, b) -> a + "," + b);
                } else {
                    leaves(c, into);
                }
            }
        }
    }

    private static List<Element> all(Document d, String name) {
        List<Element> r = new ArrayList<>();
        NodeList l = d.getElementsByTagNameNS("*", name);
        for (int i = 0; i < l.getLength(); i++) {
            r.add((Element) l.item(i));
        }
        return r;
    }

    /** Text of the first element of that name; with a key, the value of the map entry holding that key. */
    private static String text(Object in, String name, String... key) {
        NodeList l = in instanceof Document ? ((Document) in).getElementsByTagNameNS("*", name)
                : ((Element) in).getElementsByTagNameNS("*", name);
        for (int i = 0; i < l.getLength(); i++) {
            Node n = l.item(i);
            if (key.length == 0 || key[0].equals(text(n.getParentNode(), "key"))) {
                return n.getTextContent().trim();
            }
        }
        return "";
    }

    private static String e(String name, Object value) {
        return value == null ? "" : "<" + name + ">" + value.toString().replace("&", "&amp;").replace("<", "&lt;")
                + "</" + name + ">";
    }

    private static String fault(String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><soap:Fault><faultcode>soap:Server</faultcode>" + e("faultstring", message)
                + "</soap:Fault></soap:Body></soap:Envelope>";
    }
}
