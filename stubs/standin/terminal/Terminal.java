// Device stand-in of the card terminal for running and testing the terminal library: framed messages over a pair of streams, SOAP and JSON answers.
package standin.terminal;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A frame is: type, connection id, length (below 128 one byte, else 0x81 L or 0x82 Hi Lo), content, CRC-8
 * (polynomial 0x07, initial 0) of the content. The phone's requests (setup 3, data 5, last data 7) are
 * acked and answered as 9 ... 11; {@link #post} sends the terminal's own request through the phone.
 * A tender runs TENDER_CREATED, CARD_INSERTED, [ADDITIONAL_DATA_AVAILABLE], WAIT_FOR_PIN, PIN_ENTERED (a
 * signature card or BypassPin skips the PIN), PROCESSING_TENDER, [CHECK_SIGNATURE], [PRINT_RECEIPT with
 * ReceiptHandler], then APPROVED, or DECLINED when the amount exceeds the card's balance or the signature
 * is declined, or CANCELLED on a cancel. Each state lasts at least stepMillis; the bracketed ones wait for
 * the phone's update.
 */
public class Terminal {

    public String terminalId = "SIM001-100000001", brand = "SIM", model = "M010", serial = "100-000-001",
            version = "sim-v1_31p0", currencies = "EUR,PLN,GBP,USD", pan = "4111111111111111";
    /** Answers identify as a JSON terminal; a signature card has no PIN. */
    public boolean json, signatureCard;
    public long balance = 1000000, stepMillis = 100;
    /** Merchant accounts the terminal is boarded for (from synchronise and the provider's terminal update). */
    public final Set<String> merchants = new LinkedHashSet<>();
    /** Config segments received, as "version/installOrder", in arrival order. */
    public final List<String> configs = new ArrayList<>();

    private static final byte[] ACK = {1};
    private static final String ENV = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap="
            + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    private OutputStream out;
    private final Map<Integer, Object[]> calls = new HashMap<>();
    private final Map<Integer, BlockingQueue<Object[]>> own = new ConcurrentHashMap<>();
    private final Map<String, Tender> tenders = new HashMap<>();
    private final List<String> batch = new ArrayList<>();
    private int nextId, seq, batchNo = 1, installOrder;
    private Tender live;
    private String standingBy;

    private class Tender {
        String ref, merchant, currency, psp, reason = "", code;
        long amount;
        boolean refund, receipt, addData, signature, booked;
        List<String> plan = new ArrayList<>();
        List<JSONObject> events = new ArrayList<>();
        int i, emitted = -1;
        long since = System.currentTimeMillis();

        String state() {
            return plan.get(i);
        }

        boolean done() {
            return state().matches("APPROVED|DECLINED|CANCELLED");
        }

        void step() {
            if ("PROCESSING_TENDER".equals(state())) {
                if (!refund && amount > balance) {
                    end("DECLINED", "NOT_ENOUGH_BALANCE", "Not enough balance");
                    return;
                }
                code = "APPROVED";
                if (signature) {
                    plan.add("CHECK_SIGNATURE");
                }
                if (receipt) {
                    plan.add("PRINT_RECEIPT");
                }
                plan.add("APPROVED");
            }
            if (i + 1 < plan.size()) {
                i++;
            }
            since = System.currentTimeMillis();
            if ("APPROVED".equals(state())) {
                balance += refund ? amount : -amount;
            }
        }

        void end(String state, String result, String why) {
            plan = new ArrayList<>(plan.subList(0, i + 1));
            if (receipt && !"CANCELLED".equals(state)) {
                plan.add("PRINT_RECEIPT");
            }
            plan.add(state);
            code = result;
            reason = why;
            i++;
            since = System.currentTimeMillis();
        }

        /** Time-driven move to the next state, unless the state waits for the phone. */
        void tick() {
            String s = state();
            if (!done() && !s.equals("ADDITIONAL_DATA_AVAILABLE") && !s.equals("CHECK_SIGNATURE")
                    && !(s.equals("PRINT_RECEIPT") && !json) && System.currentTimeMillis() - since >= stepMillis) {
                step();
            }
        }

        Map<String, String> data() {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("transactionReferenceNumber", psp);
            if (i > 0) {
                m.put("cardSummary", pan.substring(pan.length() - 4));
                m.put("cardBin", pan.substring(0, 6));
                m.put("cardType", pan.startsWith("4") ? "visa" : pan.startsWith("5") ? "mc" : "maestro");
                // The expiry month, the expiry year and the cardholder name are the same fixed
                // values for every tender in this stub, whereas a real terminal takes them from
                // the card it reads.
                m.put("expiryMonth", "12");
                m.put("expiryYear", "2030");
                m.put("cardHolderName", "STAND IN");
            }
            if (state().equals("CHECK_SIGNATURE")) {
                m.put("signature.amount.value", "" + amount);
                m.put("signature.amount.currency", currency);
                m.put("signature.merchant.name1", merchant);
                m.put("signature.merchant.name2", terminalId);
            }
            if (done() && !"CANCELLED".equals(state())) {
                String tx = b64(ref + ";" + amount + ";" + currency + ";" + state());
                if (!booked) {
                    booked = true;
                    batch.add(tx);
                }
                m.put("tid", psp);
                m.put("posAuthAmountValue", "" + amount);
                m.put("posAuthAmountCurrency", currency);
                m.put("batchId", "" + batchNo);
                m.put("transactionId", ref);
                m.put("transactionData", tx);
                m.put("syncToProcessorData", b64(batchNo + ";" + String.join(",", batch)));
                m.put("status.info", "CardRemoved");
            }
            return m;
        }

        String auth() {
            // The auth code is computed locally from a hash of the reference and the amount in
            // this stub, whereas on a real terminal it comes back from the issuer's authorisation.
            return "APPROVED".equals(code) ? String.format("%06d", Math.abs((ref + amount).hashCode()) % 1000000) : "";
        }

        String[][] receiptLines(boolean merchantCopy) {
            return new String[][] {{merchant, terminalId}, {"Amount", currency + " " + amount / 100 + "." + String.format(
                    "%02d", amount % 100)}, {"Card", "**** " + pan.substring(pan.length() - 4)}, {"Result", plan.get(
                    plan.size() - 1)}, {"Auth", auth()}, {merchantCopy && signature ? "Signature" : "Copy",
                    merchantCopy ? "Merchant" : "Cardholder"}};
        }
    }

    /** Runs the terminal on the streams of one link: fromPhone carries the phone's frames, toPhone the answers. */
    public void start(InputStream fromPhone, OutputStream toPhone) {
        out = toPhone;
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    int type = fromPhone.read();
                    if (type < 0) {
                        throw new EOFException();
                    }
                    int id = fromPhone.read();
                    int len = fromPhone.read();
                    len = len == 0x81 ? fromPhone.read() : len == 0x82 ? fromPhone.read() << 8 | fromPhone.read() : len;
                    byte[] c = fromPhone.readNBytes(len);
                    if (c.length != len || fromPhone.read() != crc8(c)) {
                        throw new IOException("bad frame");
                    }
                    received(type, id, c);
                }
            } catch (IOException e) {
                own.values().forEach(q -> q.add(new Object[] {-1, null}));
            }
        }, "terminal-standin");
        t.setDaemon(true);
        t.start();
    }

    /** Breaks the link, as a terminal switched off does. */
    public void drop() throws IOException {
        out.close();
    }

    public static int crc8(byte[] c) {
        int crc = 0;
        for (byte b : c) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1 & 0xFF;
            }
        }
        return crc;
    }

    public static byte[] frame(int type, int id, byte[] c) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(type);
        b.write(id);
        if (c.length >= 256) {
            b.write(0x82);
            b.write(c.length >> 8);
        } else if (c.length >= 128) {
            b.write(0x81);
        }
        b.write(c.length);
        b.writeBytes(c);
        b.write(crc8(c));
        return b.toByteArray();
    }

    private void send(int type, int id, byte[] c) throws IOException {
        synchronized (this) {
            out.write(frame(type, id, c));
            out.flush();
        }
    }

    private void received(int type, int id, byte[] c) throws IOException {
        Object[] k = calls.get(id);
        if (k == null && (type == 5 || type == 7 || type == 10)) {
            return;
        }
        switch (type) {
            case 1:
                send(2, id, new byte[] {0, 1});
                break;
            case 3:
                calls.put(id, new Object[] {form(c).get("#url"), new ByteArrayOutputStream(), null, 0});
                send(4, id, ACK);
                break;
            case 5:
            case 7:
                ((ByteArrayOutputStream) k[1]).writeBytes(c);
                send(type + 1, id, ACK);
                if (type == 7) {
                    k[2] = answer((String) k[0], k[1].toString()).getBytes(StandardCharsets.UTF_8);
                    next(id, k);
                }
                break;
            case 10:
                next(id, k);
                break;
            case 12:
                calls.remove(id);
                break;
            case 13:
                calls.remove(id);
                send(14, id, ACK);
                break;
            default:
                BlockingQueue<Object[]> q = own.get(id);
                if (q != null) {
                    q.add(new Object[] {type, c});
                }
        }
    }

    private void next(int id, Object[] k) throws IOException {
        byte[] r = (byte[]) k[2];
        int off = (Integer) k[3], n = Math.min(1024, r.length - off);
        k[3] = off + n;
        send(off + n >= r.length ? 11 : 9, id, Arrays.copyOfRange(r, off, off + n));
    }

    /** The terminal's own HTTP request, made by the phone (its UrlPostServer) on the terminal's behalf. */
    public byte[] post(String url, Map<String, String> headers, byte[] body) throws IOException, InterruptedException {
        int id;
        synchronized (this) {
            id = ++nextId & 0xFF;
        }
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        own.put(id, q);
        try {
            Map<String, String> f = new LinkedHashMap<>(headers);
            f.put("#url", url);
            f.put("#cl", "" + body.length);
            send(3, id, enc(f).getBytes(StandardCharsets.UTF_8));
            if (((byte[]) take(q, 4)[1])[0] != 1) {
                throw new IOException("phone refused the request");
            }
            for (int off = 0; ; off += 1024) {
                int n = Math.min(1024, body.length - off);
                boolean fin = off + n >= body.length;
                send(fin ? 7 : 5, id, Arrays.copyOfRange(body, off, off + n));
                take(q, fin ? 8 : 6);
                if (fin) {
                    break;
                }
            }
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            while (true) {
                Object[] m = take(q, 0);
                int type = (Integer) m[0];
                if (type == 15) {
                    send(16, id, ACK);
                    throw new IOException(new String((byte[]) m[1], StandardCharsets.UTF_8));
                }
                r.writeBytes((byte[]) m[1]);
                send(type + 1, id, ACK);
                if (type == 11) {
                    return r.toByteArray();
                }
            }
        } finally {
            own.remove(id);
        }
    }

    private static Object[] take(BlockingQueue<Object[]> q, int type) throws IOException, InterruptedException {
        Object[] m = q.poll(60, TimeUnit.SECONDS);
        if (m == null || (Integer) m[0] < 0 || type != 0 && (Integer) m[0] != type && (Integer) m[0] != 15) {
            throw new IOException("no answer from the phone");
        }
        if ((Integer) m[0] == 15 && type != 0) {
            throw new IOException(new String((byte[]) m[1], StandardCharsets.UTF_8));
        }
        return m;
    }

    static String enc(Map<String, String> form) {
        StringBuilder s = new StringBuilder();
        form.forEach((k, v) -> s.append(s.length() > 0 ? "&" : "").append(k).append('=').append(URLEncoder.encode(
                v == null ? "" : v, StandardCharsets.UTF_8)));
        return s.toString();
    }

    static Map<String, String> form(byte[] c) {
        Map<String, String> m = new HashMap<>();
        for (String p : new String(c, StandardCharsets.UTF_8).split("&")) {
            int e = p.indexOf('=');
            if (e > 0) {
                m.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** Answers one request the phone posts to the terminal: a SOAP envelope, or JSON for .../json/1/posreg/&lt;service&gt;. */
    public synchronized String answer(String url, String body) {
        try {
            return url.contains("/json/") ? json(url.substring(url.lastIndexOf('/') + 1), new JSONObject(body.isEmpty()
                    ? "{}" : body)).toString() : soap(body);
        } catch (Exception e) {
            return fault(e.toString());
        }
    }

    private String soap(String body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
        Node op = d.getElementsByTagNameNS("*", "Body").item(0).getFirstChild();
        while (op.getNodeType() != Node.ELEMENT_NODE) {
            op = op.getNextSibling();
        }
        String name = op.getLocalName();
        if (json) {
            return fault("Soap not supported. Use JSON");
        }
        StringBuilder r = new StringBuilder();
        Tender t = tenders.get(text(d, "tenderReference"));
        switch (name) {
            case "identifyPaymentDevice":
                identify(d);
                r.append(e("identifyStatus", "IdentityProvided")).append(e("terminalId", terminalId)).append(e(
                        "terminalConfiguredName", terminalId)).append(e("terminalBrand", brand)).append(e("terminalType",
                        model)).append(e("terminalSerialNumber", serial)).append(e("terminalApiVersion", version)).append(
                        e("terminalOsVersion", "1.0")).append(e("terminalHardwareVersion", "1.0"));
                if (installOrder > 0) {
                    r.append(e("upgradeLastReceivedInstallOrder", installOrder));
                }
                Map<String, String> m = new LinkedHashMap<>();
                if (!merchants.isEmpty()) {
                    m.put("DeviceAllowedMerchantAccounts", String.join(",", merchants));
                }
                m.put("SupportedCurrencies", currencies);
                m.put("SoapVersion", "v10");
                m.put("UnconfirmedBatches", batch.isEmpty() ? "0" : "1");
                m.put("UpdateAvailable", "" + (standingBy != null));
                m.put("PrinterWidthInPixels", "384");
                r.append(map(m));
                break;
            case "createTender":
                t = create(text(d, "merchantAccount"), text(d, "currency"), Long.parseLong(text(first(d, "amount"), "value")),
                        text(d, "transactionType"), texts(d, "TenderOptions"));
                r.append(e("createStatus", "Created")).append(e("tenderReference", t.ref));
                break;
            case "statusTender":
                if (t == null) {
                    return fault("Unknown tender " + text(d, "tenderReference"));
                }
                String s = t.state();
                r.append(e("tenderReference", t.ref)).append(e("state", s));
                if (t.done()) {
                    r.append(e("resultCode", t.code)).append(e("refusalReason", t.reason)).append(e("authCode", t.auth()));
                }
                r.append(map(t.data()));
                if (s.equals("PRINT_RECEIPT")) {
                    r.append("<merchantReceipt>").append(receipt(t.receiptLines(true))).append("</merchantReceipt>")
                            .append("<cardHolderReceipt>").append(receipt(t.receiptLines(false))).append("</cardHolderReceipt>");
                }
                t.tick();
                break;
            case "updateTender":
                boolean ok = t != null && update(t, text(d, "modifyState"), text(d, "attendantActionResultCode"),
                        text(first(d, "adjustAmount"), "value"));
                r.append(e("tenderReference", t == null ? "" : t.ref)).append(e("resultCode", ok ? "UpdateAccepted"
                        : "UpdateFailed"));
                break;
            case "synchronise":
                String failed = sync(text(d, "merchantAccount"), text(d, "syncToTerminal"), text(d, "terminalConfigUpdateVersion"),
                        text(d, "terminalConfigUpdateInstallOrder"), text(d, "terminalConfigUpdateTotalLength"));
                r.append(e("status", failed == null ? "Successful" : "Error")).append(e("errorMessage", failed));
                if (failed == null && !batch.isEmpty()) {
                    r.append("<batchSyncList><BatchSync>").append(e("batchId", batchNo)).append(e("syncToProcessorData",
                            b64(batchNo + ";" + String.join(",", batch)))).append("</BatchSync></batchSyncList>");
                    batch.clear();
                    batchNo++;
                }
                break;
            default:
                return fault("Unknown operation " + name);
        }
        return ENV + "<" + name + "Response><result>" + r + "</result></" + name + "Response></soap:Body></soap:Envelope>";
    }

    private void identify(Document d) {
        if (texts(d, "PaymentDeviceOption").contains("InstallUpdateWhenAvailable") && standingBy != null) {
            version = standingBy;
            standingBy = null;
            installOrder = 0;
        }
    }

    private Tender create(String merchant, String currency, long amount, String type, List<String> options) {
        for (Tender o : tenders.values()) {
            if (!o.done()) {
                o.end("CANCELLED", "CANCELLED", "Cancelled");
            }
        }
        Tender t = new Tender();
        t.ref = terminalId + "-" + System.currentTimeMillis() % 100000000 + "-" + ++seq;
        t.psp = Long.toString(8800000000000000L + System.currentTimeMillis() % 100000000 * 1000 + seq);
        t.merchant = merchant;
        t.currency = currency;
        t.amount = amount;
        t.refund = "REFUND".equals(type);
        t.receipt = options.contains("ReceiptHandler");
        t.addData = options.contains("GetAdditionalData");
        t.signature = !t.refund && (signatureCard || options.contains("BypassPin"));
        t.plan.addAll(List.of("TENDER_CREATED", "CARD_INSERTED"));
        if (t.addData) {
            t.plan.add("ADDITIONAL_DATA_AVAILABLE");
        }
        if (!t.signature && !t.refund) {
            t.plan.addAll(List.of("WAIT_FOR_PIN", "PIN_ENTERED"));
        }
        t.plan.add("PROCESSING_TENDER");
        tenders.put(t.ref, t);
        return t;
    }

    private boolean update(Tender t, String modify, String attendant, String value) {
        String s = t.state();
        if ("Cancel".equals(modify) && !t.done()) {
            t.end("CANCELLED", "CANCELLED", "Cancelled");
        } else if (s.equals("ADDITIONAL_DATA_AVAILABLE") && modify.matches("JustProcess|AdjustAmount")) {
            if (!value.isEmpty()) {
                t.amount = Long.parseLong(value);
            }
            t.step();
        } else if (s.equals("CHECK_SIGNATURE") && modify.equals("SignatureVerified")) {
            if (!"Declined".equals(attendant)) {
                t.step();
            } else {
                t.end("DECLINED", "DECLINED", "Signature declined");
            }
        } else if (s.equals("PRINT_RECEIPT") && modify.equals("ReceiptPrinted")) {
            t.step();
        } else {
            return false;
        }
        return true;
    }

    /** Applies a synchronise: a terminal update (lines key=value) and a config segment; returns the error, if any. */
    private String sync(String merchant, String update, String configVersion, String order, String total) {
        if (!merchant.isEmpty()) {
            merchants.add(merchant);
        }
        for (String line : update.split("[\\n;]")) {
            if (line.startsWith("merchantAccount=")) {
                merchants.addAll(Arrays.asList(line.substring(16).split(",")));
            }
        }
        if (!configVersion.isEmpty()) {
            int n = Integer.parseInt(order);
            if (n != installOrder + 1 && n != 1) {
                return "Validation of the TerminalConfigUpdate failed.";
            }
            installOrder = n;
            configs.add(configVersion + "/" + n);
            if (total.isEmpty() || n >= Integer.parseInt(total)) {
                standingBy = configVersion;
            }
        }
        return null;
    }

    private JSONObject json(String service, JSONObject q) throws Exception {
        JSONObject r = new JSONObject().put("status", "OK");
        Tender t = tenders.get(q.optString("tenderRef"));
        switch (service) {
            case "identify":
                if (q.optBoolean("runUpdate") && standingBy != null) {
                    version = standingBy;
                    standingBy = null;
                }
                // The battery percentage is always 80 in this stub, whereas a real terminal
                // reports its current charge.
                return new JSONObject().put("deviceinfo", new JSONObject().put("terminalId", terminalId).put("terminalBrand",
                        brand).put("terminalType", model).put("serialNumber", serial).put("adyenVersion", version).put(
                        "osVersion", "1.0").put("hardwareVersion", "1.0").put("batteryPercentage", 80).put("updateAvailable",
                        standingBy != null).put("configurationVersion", installOrder).put("currencies", currencies).put(
                        "supportedPaymentMethods", "visa,mc,maestro").put("deviceAllowedMerchantAccounts", merchants.isEmpty()
                        ? JSONObject.NULL : String.join(",", merchants)));
            case "starttx":
                JSONObject a = q.getJSONObject("amount");
                JSONArray o = q.optJSONArray("options");
                List<String> opts = new ArrayList<>();
                for (int i = 0; o != null && i < o.length(); i++) {
                    opts.add(o.getString(i));
                }
                if (a.getLong("value") <= 0) {
                    return new JSONObject().put("status", "FAILED").put("createTenderError", new JSONObject().put("msg",
                            "Invalid amount"));
                }
                live = create(q.optString("merchantAccount"), a.getString("currency"), a.getLong("value"), q.optString(
                        "transactionType"), opts);
                return r.put("tenderRef", live.ref);
            case "getevent":
                return event();
            case "updateamount":
            case "acceptsig":
            case "rejectsig":
                t = live;
                String modify = service.equals("updateamount") ? "JustProcess" : "SignatureVerified";
                JSONObject v = q.optJSONObject("amount");
                return t != null && update(t, modify, service.equals("rejectsig") ? "Declined" : "Approved",
                        v == null ? "" : v.getString("value")) ? r : r.put("status", "FAILED");
            case "canceltx":
                t = t == null ? live : t;
                return t != null && !t.done() && update(t, "Cancel", "", "") ? r : r.put("status", "FAILED");
            case "pushconfig":
                sync("", q.optString("syncToTerminal"), "", "", "");
                return r;
            case "confirmendstate":
                return r;
            default:
                return r.put("status", "FAILED");
        }
    }

    /** The next event of the running JSON tender: one per state reached, then the summary and the end. */
    private JSONObject event() throws Exception {
        Tender t = live;
        if (t != null && t.events.isEmpty()) {
            if (t.emitted == t.i && t.state().equals("CHECK_SIGNATURE")) {
                update(t, "SignatureVerified", "Declined", "");
            } else if (t.emitted == t.i) {
                t.tick();
            }
            if (t.emitted < t.i) {
                t.emitted = t.i;
                events(t, t.state());
            }
        }
        if (t == null || t.events.isEmpty()) {
            return new JSONObject().put("eventCode", "empty");
        }
        JSONObject e = t.events.remove(0);
        if ("endOfTx".equals(e.getString("eventCode"))) {
            live = null;
        }
        return e.put("tenderRef", t.ref).put("eventType", "I");
    }

    private void events(Tender t, String s) throws Exception {
        JSONObject amount = new JSONObject().put("amount", new JSONObject().put("value", t.amount).put("currency", t.currency));
        Map<String, String> data = t.data();
        switch (s) {
            case "TENDER_CREATED":
                ev(t, "uiEvent", new JSONObject().put("uiMsg", signatureCard ? "insert.card" : "present.card"));
                break;
            case "CARD_INSERTED":
                ev(t, "cardPresent", null);
                break;
            case "ADDITIONAL_DATA_AVAILABLE":
                data.put("alias", "A" + Math.abs(pan.hashCode()));
                ev(t, "addDataAvailable", new JSONObject().put("additionalData", new JSONObject(data)));
                ev(t, "adjustAmount", null);
                break;
            case "WAIT_FOR_PIN":
                ev(t, "waitForPin", null);
                break;
            case "PIN_ENTERED":
                ev(t, "pinEntered", null);
                break;
            case "CHECK_SIGNATURE":
                ev(t, "checkSignature", new JSONObject().put("txAmount", amount).put("cardSummary", data.get("cardSummary"))
                        .put("cardHolderName", data.get("cardHolderName")));
                break;
            case "PRINT_RECEIPT":
                ev(t, "receipts", new JSONObject().put("merchantReceipt", jsonReceipt(t.receiptLines(true))).put(
                        "customerReceipt", jsonReceipt(t.receiptLines(false))).put("pspReference", t.psp));
                break;
            case "APPROVED":
            case "DECLINED":
            case "CANCELLED":
                JSONObject p = new JSONObject(data).put("endState", s).put("refusalReason", t.reason).put("txAmount", amount);
                if (!s.equals("CANCELLED")) {
                    p.put("pspReference", t.psp).put("authCode", t.auth());
                }
                ev(t, "txSummary", p);
                ev(t, "confirmEndstate", new JSONObject().put("endState", s.charAt(0) + s.substring(1).toLowerCase()));
                ev(t, "endOfTx", null);
                break;
        }
    }

    private static void ev(Tender t, String code, JSONObject payload) throws Exception {
        t.events.add(new JSONObject().put("eventCode", code).put("payload", payload == null ? new JSONObject() : payload));
    }

    private static JSONObject jsonReceipt(String[][] lines) throws Exception {
        JSONObject r = new JSONObject();
        for (int s = 0; s < 3; s++) {
            JSONArray a = new JSONArray();
            for (int i = s * 2; i < s * 2 + 2; i++) {
                a.put(new JSONObject().put("key", lines[i][0]).put("name", lines[i][0]).put("value", lines[i][1]).put(
                        "format", "Normal").put("mustPrint", true));
            }
            r.put(new String[] {"header", "content", "footer"}[s], a);
        }
        return r;
    }

    private static String receipt(String[][] lines) {
        StringBuilder r = new StringBuilder();
        for (int s = 0; s < 3; s++) {
            String name = new String[] {"header", "content", "footer"}[s];
            r.append('<').append(name).append('>');
            for (int i = s * 2; i < s * 2 + 2; i++) {
                r.append("<ReceiptLine>").append(e("name", lines[i][0])).append(e("value", lines[i][1])).append(e(
                        "position", i)).append(e("mustPrint", true)).append(e("format", "Normal")).append("</ReceiptLine>");
            }
            r.append("</").append(name).append('>');
        }
        return r.toString();
    }

    static Element first(Document d, String name) {
        return (Element) d.getElementsByTagNameNS("*", name).item(0);
    }

    static String text(Object in, String name) {
        NodeList l = in == null ? null : in instanceof Document ? ((Document) in).getElementsByTagNameNS("*", name)
                : ((Element) in).getElementsByTagNameNS("*", name);
        return l == null || l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    static List<String> texts(Document d, String name) {
        List<String> r = new ArrayList<>();
        NodeList l = d.getElementsByTagNameNS("*", name);
        for (int i = 0; i < l.getLength(); i++) {
            r.add(((Element) l.item(i)).getTextContent().trim());
        }
        return r;
    }

    static String e(String name, Object value) {
        return value == null ? "" : "<" + name + ">" + value.toString().replace("&", "&amp;").replace("<", "&lt;")
                + "</" + name + ">";
    }

    static String map(Map<String, String> m) {
        StringBuilder r = new StringBuilder("<additionalData>");
        m.forEach((k, v) -> r.append("<entry>").append(e("key", k)).append(e("value", v)).append("</entry>"));
        return r.append("</additionalData>").toString();
    }

    static String fault(String message) {
        return ENV + "<soap:Fault><faultcode>soap:Server</faultcode>" + e("faultstring", message)
                + "</soap:Fault></soap:Body></soap:Envelope>";
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
