// Loopback stand-in of the merchant servers (sign-in, payments, transaction gateway, dashboard) for running and testing the app.
package com.fenvevo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON-RPC 2.0 over plain HTTP on 127.0.0.1. Calls are routed by path, so the api, emv and
 * dashboard base URLs may all be {@link #url()}: api/0.1/&lt;target&gt; (auth, user, payment, common,
 * manual_entry, reader), api/checkout/v0 (gateway checkout), api/payment/&lt;reader&gt;/v0 (gateway
 * payment steps), api/reader/get_fw_update/v1. GET serves the dashboard (?c=&lt;one-time token&gt;),
 * the payment links sent by SMS (pay/&lt;code&gt;, ?no declines) and the images the screens name.
 */
public class MerchantServer {

    /** Country, dial code, trunk, mobile prefix, subscriber digits min and max, VAT rates in %. */
    private static final String COUNTRIES = "PL:48::50|51|53|57|60|66|69|72|73|78|79|88:7:7:23 8 5 0;"
            + "DE:49:0:1[5-7]:8:9:19 7 0;GB:44:0:7:9:9:20 5 0;FR:33:0:[67]:8:8:20 10 5.5 0;"
            + "NL:31:0:6:8:8:21 9 0;AT:43:0:6:3:12:20 13 10 0;IT:39::3:8:10:22 10 5 4 0;"
            + "ES:34::6[0-9]|7[1-9]:7:7:21 10 4 0;CH:41:0:7[4-9]:7:7:8.1 2.6 0;US:1::[2-9][0-9][0-9][2-9]:6:6:0";
    private static final String[][] SCHEMES = {{"visa", "^4"}, {"mastercard", "^(5[1-5]|2[2-7])"},
            {"amex", "^3[47]"}, {"maestro", "^(5[06-9]|6)"}};

    /** A merchant account: its sign-in, the details the app reads at login, its payment rules. */
    public static class Merchant {
        public final String email, code, currency, country;
        final String hash;
        /** The login answer without the token: business, settings, checkout preferences, data. */
        public final JSONObject details;
        /** Affiliate keys the merchant registered; when empty, any key is accepted. */
        public final Set<String> keys = new HashSet<>();
        /** Card and mobile payments above this amount are declined. */
        public double limit = Double.MAX_VALUE;
        /** Tutorial switches the merchant set (switch_ref to switch_value). */
        public final JSONObject tutorials = new JSONObject();
        /** Account pages the merchant has yet to complete (dashboard routes), offered on the payment options screen. */
        public final Set<String> incomplete = new HashSet<>();

        Merchant(String email, String hash, String country, JSONObject details) throws Exception {
            this.email = email;
            this.hash = hash;
            this.country = country;
            this.details = details;
            code = details.getJSONObject("business").getString("merchant_code");
            currency = details.getJSONObject("business").getJSONObject("country").getJSONObject("currency").getString("code");
        }
    }

    private static class Tx {
        Merchant m;
        JSONObject p;
        int id, st = 10, type;
        String cid, code, sid, chk = "", phone, fid, cur, entry = "chip", why, emv;
        /** The PIN+ protected session the card transaction runs in (0: none); the card applications to choose from. */
        int session, apps;
        /** Whether the cardholder's signature is awaited. */
        boolean sign;
        double amt, tip, vat;
        JSONArray products = new JSONArray();
        JSONObject card;
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static Fail bad(String message) {
        return new Fail(-32602, message);
    }

    /** An object of the given keys and values; a null value leaves its key out. */
    private static JSONObject o(Object... keysAndValues) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    /** SMS and e-mail the server sent (payment links, receipts), one line each. */
    public final List<String> outbox = new ArrayList<>();
    /** Log entries the app sent with common/log. */
    public final List<JSONObject> logs = new ArrayList<>();
    /** Firmware the server offers: {firmware_url, signature_url, firmware_vsn_int, mandatory_by}. */
    public final JSONArray firmware = new JSONArray();
    /** Files served by GET at their path, e.g. the firmware images the firmware list names. */
    public final Map<String, byte[]> files = new HashMap<>();
    /** Manchester speed configurations served at man/speed_configuration-android.json: {devices, configurations}. */
    public final JSONObject speedConfigurations = new JSONObject();
    /** Audio readers the checkout flow allows: {description, version_android, api, card_schemes, ...}. */
    public final JSONArray readers = new JSONArray();

    private final Map<String, Merchant> merchants = new HashMap<>(), tokens = new HashMap<>(), otps = new HashMap<>();
    private final List<Tx> txs = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private KeyPair keyPair;

    public MerchantServer(int port) {
        this.port = port;
    }

    /** Binds 127.0.0.1 on the port given (0 = any free port) and returns the port bound. */
    public int start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor = Executors.newCachedThreadPool());
        server.start();
        return getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Opens an account; the currency is the country's. Returns it for further settings. */
    public synchronized Merchant addMerchant(String email, String password, String country) throws Exception {
        Locale locale = new Locale("", country.toUpperCase());
        Currency currency = Currency.getInstance(locale);
        String[] rule = rule(country);
        JSONArray vats = new JSONArray();
        for (String rate : rule == null ? new String[0] : rule[6].split(" ")) {
            vats.put(o("id", vats.length() + 1, "description", rate + "%", "rate", String.format(Locale.US, "%.5f", Double.parseDouble(rate) / 100)));
        }
        JSONObject details = json("{settings:{include_vat:false,cash_payment:'on',mobile_payment:'on',manual_entry:'on',"
                + "reader_payment:'off',advanced_mode:'off',barcode_scanner:'unavailable',referral:'unavailable',"
                + "tipping:'unavailable',tip_rates:[],checkout_preference_id:1,printers_unavailable:true,employees_enabled:false},"
                + "checkout_preferences:[{id:1,title:'PIN+',keywords:['pin+']},{id:2,title:'PIN+ Air',keywords:['air']},"
                + "{id:3,title:'Chip and signature',keywords:[]}],user:{},description:[],"
                + "data:{support_phone:{formatted:'+48 22 123 45 67',unformatted:'+48221234567'},branding_logos:[]}}");
        JSONArray preferences = details.getJSONArray("checkout_preferences");
        for (int i = 0; i < preferences.length(); i++) {
            preferences.getJSONObject(i).put("images", images("reader" + i));
        }
        details.getJSONObject("data").put("merchant_vat_rates", vats);
        details.put("business", o("merchant_code", "M" + Integer.toString(email.toLowerCase().hashCode() & 0xfffffff, 36).toUpperCase(),
                "business_name", email.replaceAll("@.*", ""), "address_line_1", "", "city", "", "post_code", "",
                "country", o("iso_code", locale.getCountry(), "en_name", locale.getDisplayCountry(Locale.ENGLISH),
                        "currency", o("code", currency.getCurrencyCode(), "description", currency.getDisplayName(Locale.ENGLISH)))));
        String code = details.getJSONObject("business").getString("merchant_code");
        details.put("user", o("credentials_adyen", o("merchant_code", code, "user", "ws_" + code.toLowerCase(Locale.ROOT),
                "password", Long.toString(random.nextLong() >>> 1, 36))));
        Merchant merchant = new Merchant(email, sha256(password), locale.getCountry(), details);
        merchants.put(email.trim().toLowerCase(), merchant);
        return merchant;
    }

    /** Grants a new access token for the merchant, as the sign-in of a calling app would. */
    public synchronized String token(Merchant merchant) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, merchant);
        return token;
    }

    /** The customer's answer to a payment link: pays (within the merchant's limit) or declines. */
    public synchronized String pay(String code, boolean accept) {
        for (Tx x : txs) {
            if (x.code.equals(code)) {
                if (x.st == 30 && accept) {
                    settle(x);
                } else if (x.st == 30) {
                    x.st = 33;
                    x.why = "Cancelled by the customer";
                }
                return "Payment " + code + ": " + status(x.st).toLowerCase();
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery(), type = "text/html";
        byte[] out;
        int status = 200;
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                type = "application/json";
                out = rpc(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/man/speed_configuration-android.json") && speedConfigurations.length() > 0) {
                type = "application/json";
                out = speedConfigurations.toString().getBytes(StandardCharsets.UTF_8);
            } else if (files.containsKey(path)) {
                type = "application/octet-stream";
                out = files.get(path);
            } else if (path.startsWith("/img/")) {
                type = "image/png";
                out = png(path, query);
            } else {
                String page = page(path, query);
                status = page == null ? 403 : 200;
                out = (page == null ? "Unknown or used link" : page).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
        } catch (Exception ignored) {
            // the client went away
        }
        exchange.close();
    }

    private synchronized String rpc(String path, String body) throws Exception {
        int i = path.indexOf("api/0.1/");
        String target = i >= 0 ? path.substring(i + 8).replace("/", "") : path.contains("checkout/v0") ? "txgw"
                : path.contains("/reader/") ? "reader" : path.contains("manual_entry") ? "manual_entry"
                : path.contains("miura-adyen") ? "adyen" : path.contains("/pinplus/") ? "pinplus" : "gw";
        JSONObject response = new JSONObject().put("jsonrpc", "2.0");
        try {
            JSONObject request = new JSONObject(body);
            response.put("id", request.opt("id"));
            JSONObject params = request.optJSONObject("params");
            response.put("result", call(target, request.getString("method"), params == null ? new JSONObject() : params));
        } catch (Exception e) {
            // A body that is not JSON or that lacks a method is answered here with code -32602 and
            // no id. JSON-RPC 2.0 instead specifies -32700 for a parse error, -32600 for an
            // invalid request, and a null id. It also expects no answer at all to a request
            // without an id, while this handler always answers.
            int code = e instanceof Fail ? ((Fail) e).code : -32602;
            String message = e instanceof Fail ? e.getMessage() : "Invalid request: " + e;
            response.put("error", o("code", code, "message", message,
                    "data", o("message", message, "endpoint_name", code > 0 && code < 4 ? "general" : target)));
        }
        return response.toString().replace("@@", url());
    }

    private Object call(String target, String method, JSONObject p) throws Exception {
        if (target.equals("auth") && method.equals("login")) {
            return login(p);
        }
        if (target.equals("auth") && method.equals("getOtp") && !p.has("accesstoken")) {
            if (p.optString("client_id").isEmpty()) {
                throw new Fail(3, "Client id missing");
            }
            return otp(null);
        }
        if (target.equals("common") && method.equals("log")) {
            logs.add(p);
            return new JSONObject();
        }
        Merchant m = auth(p);
        switch (target + "." + method) {
            case "auth.getOtp":
                return otp(m);
            case "auth.accesstokenIsValid":
                return new JSONObject();
            case "auth.logout":
                tokens.remove(p.getString("accesstoken"));
                return new JSONObject();
            case "user.getDetails":
                return m.details;
            case "user.updateDetails":
                return update(m, p.getJSONObject("settings"));
            case "payment.checkoutFlow":
                return flow(m, p);
            case "payment.getTransactionStatus":
                return result(find(m, x -> x.cid.equals(p.optString("client_transaction_id"))));
            case "payment.confirmCheckout":
                return result(find(m, x -> x.id == p.optInt("transaction_id")));
            case "payment.cancelCheckout":
                Tx x = find(m, y -> y.id == p.optInt("transaction_id"));
                if (x.st != 10 && x.st != 30) {
                    throw bad("Transaction " + x.code + " is " + status(x.st).toLowerCase());
                }
                x.st = 33;
                x.why = "Cancelled by the merchant";
                return result(x);
            case "payment.requestReceipt":
                return receipt(m, p);
            case "payment.merchantTutorialUpdate":
                m.tutorials.put(p.getString("switch_ref"), p.opt("switch_value"));
                return new JSONObject();
            case "reader.get_firmware_update":
                int version = p.has("reader") ? p.getJSONObject("reader").optInt("firmware_vsn_int") : 0;
                JSONArray files = new JSONArray();
                for (int i = 0; i < firmware.length(); i++) {
                    if (firmware.getJSONObject(i).getInt("firmware_vsn_int") > version) {
                        files.put(firmware.get(i));
                    }
                }
                return o("up_to_date", files.length() == 0, "firmware", files);
            default:
        }
        if (method.equals("checkout")) {
            return checkout(m, p, !target.equals("payment"));
        }
        if (target.equals("pinplus")) {
            return pinplus(m, method, p);
        }
        if (target.equals("gw") || target.equals("adyen") || target.equals("manual_entry")) {
            return gateway(m, target, method, p);
        }
        throw new Fail(-32601, "Unknown method " + target + "/" + method);
    }

    private JSONObject login(JSONObject p) throws Exception {
        Merchant m;
        String token;
        if (p.has("username")) {
            m = merchants.get(p.getString("username").trim().toLowerCase());
            String password = p.optString("password");
            if (m == null || !m.hash.equalsIgnoreCase(p.optBoolean("hashed") ? password : sha256(password))) {
                throw new Fail(4, "Wrong e-mail address or password");
            }
            token = token(m);
        } else {
            m = auth(p);
            token = p.getString("accesstoken");
        }
        if (!m.keys.isEmpty() && !m.keys.contains(p.optString("sdk_key"))) {
            throw new Fail(10, "Invalid affiliate key");
        }
        return new JSONObject(m.details.toString()).put("accesstoken", token);
    }

    private Merchant auth(JSONObject p) {
        String token = p.optString("accesstoken", null);
        if (token == null) {
            throw new Fail(3, "Access token missing");
        }
        Merchant m = tokens.get(token);
        if (m == null) {
            throw new Fail(1, "Invalid access token");
        }
        return m;
    }

    private JSONObject otp(Merchant m) throws Exception {
        String otp = String.format("%04X-%04X-%04X-%04X", random.nextInt(65536), random.nextInt(65536),
                random.nextInt(65536), random.nextInt(65536));
        otps.put(otp, m);
        return o("otpToken", otp);
    }

    private JSONObject update(Merchant m, JSONObject settings) throws Exception {
        JSONObject current = m.details.getJSONObject("settings");
        for (Iterator<String> i = settings.keys(); i.hasNext(); ) {
            String key = i.next();
            Object value = settings.get(key);
            if (key.equals("checkout_preference_id")) {
                JSONArray preferences = m.details.getJSONArray("checkout_preferences");
                boolean found = false;
                for (int n = 0; n < preferences.length(); n++) {
                    found |= preferences.getJSONObject(n).getInt("id") == settings.getInt(key);
                }
                if (!found) {
                    throw bad("Unknown checkout preference " + value);
                }
            } else if (value instanceof String ? !value.toString().matches("(?i)on|off") || "unavailable".equals(current.opt(key))
                    : !(value instanceof Boolean)) {
                throw bad("Setting " + key + " can't be set to " + value);
            }
            if (!current.has(key)) {
                throw bad("Unknown setting " + key);
            }
            current.put(key, value instanceof String ? value.toString().toLowerCase() : value);
        }
        return m.details;
    }

    private void affiliate(Merchant m, JSONObject p) {
        JSONObject affiliate = p.optJSONObject("affiliate");
        if (affiliate != null && !m.keys.isEmpty() && !m.keys.contains(affiliate.optString("key"))) {
            throw new Fail(10, "Invalid affiliate key");
        }
    }

    private JSONObject flow(Merchant m, JSONObject p) throws Exception {
        affiliate(m, p);
        double value = p.optDouble("transaction_value");
        if (!(value > 0)) {
            throw bad("Invalid amount");
        }
        JSONObject settings = m.details.getJSONObject("settings"), images = new JSONObject();
        JSONArray buttons = new JSONArray(), preferences = m.details.getJSONArray("checkout_preferences");
        boolean miura = false;
        for (int i = 0; i < preferences.length(); i++) {
            JSONObject c = preferences.getJSONObject(i);
            miura |= c.getInt("id") == settings.optInt("checkout_preference_id") && String.valueOf(c.opt("keywords")).contains("\"miura-adyen\"");
        }
        String[][] options = {{"cash_payment", "cash", "Cash", "open_static_screen", "cash_payment_screen"},
                {"reader_payment", "card", "Card reader", "open_screen", miura ? "adyen_payment_screen" : "read_card_screen"},
                {"manual_entry", "manual", "Enter card details", "open_screen", "manual_payment_screen"},
                {"mobile_payment", "sms", "Payment link by SMS", "open_screen", "sms_entry_screen"}};
        for (String[] o : options) {
            if ("on".equals(settings.optString(o[0]))) {
                buttons.put(json("{ref:'" + o[1] + "',name:'" + o[2] + "',confirmation:{show:false},directive:{action:'"
                        + o[3] + "',screen_ref:'" + o[4] + "'}}"));
                images.put(o[1], images(o[1]));
            }
        }
        if (buttons.length() == 0) {
            throw bad("No payment method is turned on");
        }
        for (String route : m.incomplete) {
            buttons.put(json("{ref:'account',name:'Complete your account',confirmation:{show:false},directive:{action:"
                    + "'open_static_screen',screen_ref:'dashboard',params:{route:'" + route + "'}}}"));
        }
        JSONObject manual = json("{ref:'manual_payment_screen',type:'manual_payment',title:'Card details',sections:[{ref:'card',"
                + "fieldset:{type:'card',display:['number','expiration_month','expiration_year','cvv'],fields:{"
                + "number:{title:'Card number',placeholder_text:'1234 5678 9012 3456',keyboard_type:'numpad',"
                + "validation:{optional:false,type:'luhn',regex:'[0-9]{12,19}',error_message:'Invalid card number'}},"
                + "expiration_month:{title:'Expiry date',placeholder_text:'MM',keyboard_type:'numpad',"
                + "validation:{optional:false,regex:'0?[1-9]|1[0-2]',error_message:'Invalid month'}},"
                + "expiration_year:{placeholder_text:'YY',keyboard_type:'numpad',validation:{optional:false,regex:'[0-9]{2}',error_message:'Invalid year'}},"
                + "cvv:{title:'Security code',placeholder_text:'CVV',keyboard_type:'numpad',masked:true,"
                + "validation:{optional:false,regex:'[0-9]{3,4}',error_message:'Invalid security code'}}}}}],"
                + "buttons:[{ref:'pay_button',name:'Pay " + money(value) + " " + m.currency + "',apply_validation:true,"
                + "directive:{action:'api_call',api:'txgw_manual_entry',method:'manual_entry'}}]}");
        JSONArray accessories = new JSONArray().put(o("image", "card", "image_multi_res", images("card")));
        for (String[] scheme : SCHEMES) {
            accessories.put(o("image", scheme[0], "regex", scheme[1], "image_multi_res", images(scheme[0])));
        }
        manual.getJSONArray("sections").getJSONObject(0).getJSONObject("fieldset").getJSONObject("fields")
                .getJSONObject("number").put("accessories", accessories);
        JSONObject sms = json("{ref:'sms_entry_screen',type:'sms_entry',title:'Payment link by SMS',sections:[{fields:[{ref:"
                + "'customer_mobile_phone',title:'Mobile number of the customer',keyboard_type:'phone'}]}],buttons:["
                + "{ref:'send_sms_button',name:'Send link',directive:{action:'api_call',api:'triangle',method:'checkout',params:{payment_type:8}}},"
                + "{ref:'check_sms_status_button',name:'Check payment',directive:{action:'api_call',api:'triangle',method:'get_transaction_status'}},"
                + "{ref:'cancel_sms_checkout_button',name:'Cancel',directive:{action:'api_call',api:'triangle',method:'cancel_checkout'}}],"
                + "supp_info:{text_sent:'The payment link was sent. Waiting for the customer to pay.'}}");
        sms.getJSONArray("sections").getJSONObject(0).getJSONArray("fields").getJSONObject(0).put("validation", phone(m, false));
        JSONArray screens = new JSONArray()
                .put(o("ref", "payment_options", "type", "payment_options", "title", "Payment method", "buttons", buttons,
                        "supp_info", o("images", images)))
                .put(manual).put(sms)
                .put(json("{ref:'read_card_screen',type:'read_card',title:'Card payment',message:'Insert or swipe the card',"
                        + "buttons:[{ref:'manual_entry_button',name:'Enter card details',directive:{action:'open_screen',"
                        + "screen_ref:'manual_payment_screen'}}],supp_info:{transaction_messages:{insert_card:'Insert the card',"
                        + "no_card_inserted:'No card in the reader. Insert the card'}}}"))
                .put(json("{ref:'adyen_payment_screen',type:'adyen_payment',title:'Card payment'}"));
        return o("total", Math.round(value * 100), "show_screen", "payment_options", "screens", screens,
                "readers", readers, "emv_errors", new JSONObject());
    }

    private JSONObject checkout(Merchant m, JSONObject p, boolean gateway) throws Exception {
        affiliate(m, p);
        Tx x = new Tx();
        x.cur = p.optString("currency").toUpperCase();
        if (!x.cur.equals(m.currency)) {
            throw bad("Currency " + x.cur + " is not the merchant's currency " + m.currency);
        }
        x.amt = number(p, "amount");
        x.tip = number(p, "tip_amount");
        x.vat = number(p, "vat_amount");
        if (!(x.amt > 0)) {
            throw bad("Invalid amount");
        }
        JSONArray items = p.optJSONArray("custom_items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            x.products.put(o("name", item.optString("title"), "price", number(item, "amount"), "quantity", item.optInt("quantity", 1)));
        }
        x.m = m;
        x.p = p;
        x.id = txs.size() + 1;
        x.type = p.optInt("payment_type", -1);
        x.cid = p.optString("client_transaction_id");
        x.code = String.format("T%s%05d", m.code.substring(1), x.id);
        x.sid = UUID.randomUUID().toString();
        x.phone = p.optString("customer_mobile_phone", null);
        x.fid = p.has("affiliate") ? p.getJSONObject("affiliate").optString("foreign_transaction_id", null) : null;
        txs.add(x);
        if (gateway) {
            boolean manual = p.optBoolean("requires_key");
            x.chk = UUID.randomUUID().toString();
            x.entry = manual ? "manual entry" : "chip";
            return result(x).put("checkout", o("app", manual ? "manual_entry" : "emv", "id", x.chk, "public_key", manual
                    ? "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys().getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----"
                    : null));
        }
        if (x.type == 1) {
            x.entry = "none";
            x.st = 11;
        } else if (x.phone != null) {
            x.entry = "customer entry";
            x.st = 30;
            outbox.add("sms " + x.phone + ": " + m.details.getJSONObject("business").getString("business_name") + " asks you to pay "
                    + money(x.amt) + " " + x.cur + " at " + url() + "pay/" + x.code);
        } else if (p.has("card")) {
            track2(x, p.getJSONObject("card").optString("base_64_packet"), p.optJSONObject("signature") == null ? "No signature" : null);
        } else {
            settle(x);
        }
        return result(x);
    }

    private JSONObject gateway(Merchant m, String target, String method, JSONObject p) throws Exception {
        if (method.equals("start") && target.equals("manual_entry")) {
            return manual(m, p);
        }
        String id = method.equals("start") ? p.getJSONObject("checkout").optString("id") : p.optString("tx_id");
        Tx x = find(m, y -> (method.equals("start") ? y.chk : String.valueOf(y.id)).equals(id));
        String action = "stop";
        switch (method) {
            case "start":
                if (target.equals("adyen")) {
                    action = "start_transaction";
                } else if (p.has("card_detail")) {
                    track2(x, p.getString("card_detail"), null);
                } else {
                    action = "insert_card";
                }
                break;
            case "cancel":
                if (x.st == 10 || x.st == 30) {
                    x.st = 20;
                    x.why = "Cancelled: " + p.optString("reason");
                }
                break;
            case "send_adyen_response":
                JSONObject answer = p.getJSONObject("adyen_lib_response"), data = answer.optJSONObject("additional_data");
                String paid = data == null ? "" : data.optString("posAuthAmountValue") + " " + data.optString("posAuthAmountCurrency", x.cur);
                if (data != null && data.has("cardSummary")) {
                    x.card = o("last_4_digits", data.getString("cardSummary"), "type", data.optString("cardType").toUpperCase());
                }
                if (answer.optString("status").equals("APPROVED") && paid.equals(Math.round(x.amt * 100) + " " + x.cur)) {
                    settle(x);
                } else if (x.st == 10) {
                    x.st = 20;
                    x.why = answer.optString("status").equals("APPROVED") ? "Authorised " + paid + " is not the amount asked"
                            : answer.optString("message", answer.optString("status"));
                }
                break;
            case "insert_card":
                if (p.getJSONObject("reader").optInt("insert_processing_result", -1) != 0) {
                    action = "insert_card";
                    break;
                }
                x.emv = String.format("0501%012d", Math.round(x.amt * 100));
                return result(x).put("reader", o("requests", new JSONArray().put(Base64.getEncoder().encodeToString(bytes(x.emv)))));
            case "send_responses":
                if (x.emv != null) {
                    chip(x, p.getJSONObject("reader").getJSONArray("responses").getJSONObject(0), false);
                    break;
                }
            case "select_app":
            case "send_signature":
                settle(x);
                break;
            default:
                throw new Fail(-32601, "Unknown method " + target + "/" + method);
        }
        JSONObject result = result(x).put("action", action);
        return action.equals("insert_card") ? result.put("reader", o("transaction_message_key", "insert_card")) : result;
    }

    /**
     * The audio EMV reader's answer to the card transaction request relayed on insert_card (05 01,
     * amount in minor units as 6 BCD bytes): status 0000, then TLVs; the amount must be the one
     * asked, the PAN (5A) and expiry YYMMDD (5F24) decide. With signing, a card asking for the
     * signature (9F34 1E...) waits for it. Returns the tags.
     */
    private Map<Integer, String> chip(Tx x, JSONObject response, boolean signing) throws Exception {
        String answer = response.optBoolean("is_successful") ? hex(Base64.getDecoder().decode(response.getString("response"))) : "";
        Map<Integer, String> tags = new HashMap<>();
        for (int i = 8; i + 4 <= answer.length(); ) {
            int tag = Integer.parseInt(answer.substring(i, i += (Integer.parseInt(answer.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2), 16);
            int length = 2 * Integer.parseInt(answer.substring(i, i += 2), 16);
            tags.put(tag, answer.substring(i, i += length));
        }
        String pan = tags.getOrDefault(0x5A, "").replace("F", ""), expiry = tags.getOrDefault(0x5F24, "");
        String type = "unknown";
        for (String[] scheme : SCHEMES) {
            type = type.equals("unknown") && pan.matches(scheme[1].substring(1) + ".*") ? scheme[0] : type;
        }
        x.card = o("last_4_digits", pan.substring(Math.max(0, pan.length() - 4)), "type", type.toUpperCase());
        Calendar now = Calendar.getInstance();
        String why = !answer.startsWith(x.emv.substring(0, 4) + "0000") || !x.emv.substring(4, 16).equals(tags.get(0x9F02)) || expiry.length() != 6
                ? "Card could not be read" : expiry.compareTo(String.format("%ty%<tm%<td", now)) < 0 ? "Card expired" : null;
        x.sign = signing && why == null && tags.getOrDefault(0x9F34, "").startsWith("1E");
        if (why == null && !x.sign) {
            settle(x);
        } else if (why != null && x.st == 10) {
            x.st = 20;
            x.why = why;
        }
        return tags;
    }

    private static String hex(byte[] bytes) {
        return bytes.length == 0 ? "" : String.format("%0" + 2 * bytes.length + "X", new BigInteger(1, bytes));
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new BigInteger("1" + hex, 16).toByteArray();
        return Arrays.copyOfRange(bytes, 1, bytes.length);
    }

    /**
     * The PIN+ relay. Commands and answers are LEN(2) SQN MODULE CMD [STATUS(2)] DATA; protected
     * ones (bit 7 of LEN) have SEC after SQN and a MAC after the payload (its CRC16 and length).
     * start judges the device info (01 01) and sends the unprotected commands: card status 03 01,
     * wait for card 03 02, display text 01 0B, enter protected session 04 02. The first
     * send_responses judges card status, wait for card (state 01: chip card in) and the session
     * number (04 02), and relays the card transaction (see chip) as a protected request; the next
     * judges its protected answer and stops, leaving the session (04 03). A card with several
     * applications (status 0010, labels 50) gets the app selection screen first, whose select_app
     * repeats the request with the index chosen; a card asking for a signature gets the signature
     * screen, whose send_signature settles.
     */
    private JSONObject pinplus(Merchant m, String method, JSONObject p) throws Exception {
        String id = method.equals("start") ? p.getJSONObject("checkout").optString("id") : p.optString("tx_id");
        Tx x = find(m, y -> (method.equals("start") ? y.chk : String.valueOf(y.id)).equals(id));
        JSONArray responses = p.has("reader") ? p.getJSONObject("reader").optJSONArray("responses") : null;
        List<String> answers = new ArrayList<>();
        for (int i = 0; responses != null && i < responses.length(); i++) {
            JSONObject r = responses.getJSONObject(i);
            answers.add(r.optBoolean("is_successful") ? hex(Base64.getDecoder().decode(r.getString("response"))) : "");
        }
        JSONObject reader = new JSONObject(), screen = null;
        String why = null;
        if (x.st != 10) {
            why = x.why;
        } else if (method.equals("start")) {
            why = data(answers, 0, "0101") == null ? "Reader not recognised" : null;
            JSONObject cmds = new JSONObject();
            String[][] commands = {{"card_status", "0301"}, {"card_wait", "0302"}, {"enter_protected_session", "0402"},
                    {"display_text_insert_card", "010B" + hex("Insert card".getBytes(StandardCharsets.US_ASCII))},
                    {"display_text_please_wait", "010B" + hex("Please wait".getBytes(StandardCharsets.US_ASCII))}};
            for (String[] c : commands) {
                cmds.put(c[0], o("cmd", Base64.getEncoder().encodeToString(bytes(String.format("%04X00", c[1].length() / 2) + c[1])),
                        "app_timeout", c[0].equals("card_wait") ? 30000 : 5000));
            }
            reader.put("unprotected_cmds", cmds).put("transaction_message_key", "insert_card");
        } else if (method.equals("send_responses") && x.session == 0) {
            String state = data(answers, 1, "0302"), session = data(answers, 2, "0402");
            why = data(answers, 0, "0301") == null || state == null || !state.startsWith("01") ? "No card inserted"
                    : session == null || session.isEmpty() ? "Reader refused the protected session" : null;
            if (why == null) {
                x.session = Integer.parseInt(session.substring(0, 2), 16);
                request(x, reader, String.format("0501%012d", Math.round(x.amt * 100)));
            }
        } else if (method.equals("select_app") && x.apps > 0) {
            int app = p.getJSONObject("reader").optInt("application", -1);
            why = app < 0 || app >= x.apps ? "Unknown card application" : null;
            x.apps = 0;
            request(x, reader, x.emv + String.format("%02X", app & 0xFF));
        } else if (method.equals("send_signature") && x.sign) {
            x.sign = false;
            why = p.getJSONObject("tx").optJSONObject("signature") == null ? "No signature" : null;
            if (why == null) {
                settle(x);
            }
        } else if (method.equals("send_responses")) {
            String a = answers.isEmpty() ? "" : answers.get(0);
            int head = a.length() < 8 ? 0 : Integer.parseInt(a.substring(0, 4), 16), length = head & 0x3FFF;
            String payload = length > 0 && a.length() == 16 + 2 * length ? a.substring(8, 8 + 2 * length) : "";
            boolean sealed = (head & 0x8000) != 0 && !payload.isEmpty() && Integer.parseInt(a.substring(6, 8), 16) == x.session
                    && a.endsWith(String.format("%04X%04X", crc16(bytes(payload)), length));
            if (sealed && payload.startsWith("05010010")) {
                JSONArray buttons = new JSONArray();
                for (int i = 8; i + 4 <= payload.length(); x.apps++) {
                    int n = 2 * Integer.parseInt(payload.substring(i + 2, i + 4), 16);
                    buttons.put(o("ref", "application_" + x.apps, "name", new String(bytes(payload.substring(i + 4, i += 4 + n)), StandardCharsets.US_ASCII),
                            "directive", o("action", "api_call", "api", "txgw_pinplus_reader", "method", "select_app", "params", o("reader", o("application", x.apps)))));
                }
                screen = o("ref", "app_select_screen", "type", "app_select", "title", "Card application", "buttons", buttons,
                        "supp_info", o("info_text", "The card holds more than one application.", "cancel_button_text", "Cancel"));
            } else {
                String holder = chip(x, o("is_successful", sealed, "response", Base64.getEncoder().encodeToString(bytes(payload))), true).get(0x5F20);
                screen = !x.sign ? null : o("ref", "signature_screen", "type", "signature", "title", "Signature", "supp_info", o(
                        "signature_screen_type", "signature_credit", "to_business", m.details.getJSONObject("business").getString("business_name"),
                        "cardholder_name", new String(bytes(holder), StandardCharsets.US_ASCII), "card_number", "************" + x.card.getString("last_4_digits"),
                        "legal_text", "I agree to pay the above total amount according to my card issuer agreement."));
            }
        } else if (method.equals("cancel")) {
            why = "Cancelled: " + p.optString("reason");
        } else {
            throw new Fail(-32601, "Unknown method pinplus/" + method);
        }
        if (why != null && x.st == 10) {
            x.st = 20;
            x.why = why;
        }
        if (x.st == 10 && screen != null) {
            return result(x).put("reader", reader).put("show_screen", screen.getString("ref")).put("screens", new JSONArray().put(screen));
        } else if (x.st == 10) {
            return result(x).put("reader", reader);
        }
        if (x.session != 0) {
            reader.put("requests", new JSONArray().put(Base64.getEncoder().encodeToString(bytes("0002000403"))))
                    .put("sdk_timeouts", new JSONArray().put(5000));
            x.session = 0;
        }
        return result(x).put("action", "stop").put("reader", reader);
    }

    /** Sends the card transaction request as a protected request of the transaction's session. */
    private void request(Tx x, JSONObject reader, String emv) throws Exception {
        x.emv = emv;
        String mac = String.format("%04X%04X", crc16(bytes(emv)), emv.length() / 2);
        reader.put("requests", new JSONArray().put(Base64.getEncoder().encodeToString(bytes(String.format("%04X%02X%02X",
                0x8000 | emv.length() / 2, 0x40 + x.id % 0x40, x.session) + emv + mac))))
                .put("sdk_timeouts", new JSONArray().put(30000)).put("transaction_message_key", "processing");
    }

    /** The data of answer i when it answers the command given with status 0000, else null. */
    private static String data(List<String> answers, int i, String command) {
        String a = i < answers.size() ? answers.get(i) : "";
        return a.length() >= 14 && a.substring(6, 14).equals(command + "0000") ? a.substring(14) : null;
    }

    private static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** Start of a manual entry: decrypts the card the app encrypted with the checkout's public key. */
    private JSONObject manual(Merchant m, JSONObject p) throws Exception {
        String id = p.getJSONObject("checkout").optString("id");
        Tx x = find(m, y -> y.chk.equals(id));
        JSONObject card;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys().getPrivate());
            card = new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(p.getString("card_detail"))), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw bad("Card data could not be decrypted");
        }
        String pan = card.optString("pan");
        x.entry = "manual entry";
        boolean expired = expired(x, pan, card.optString("expiry_date"));
        int sum = 0;
        for (int i = pan.length() - 1, d = 1; i >= 0; i--, d = 3 - d) {
            int digit = (pan.charAt(i) - '0') * d;
            sum += digit > 9 ? digit - 9 : digit;
        }
        judge(x, !pan.matches("[0-9]{12,19}") || sum % 10 != 0 ? "Invalid card number" : expired ? "Card expired"
                : !card.optString("csc").matches("[0-9]{3,4}") ? "Invalid security code" : null);
        return result(x);
    }

    /** Judges the card an audio reader read, its track 2 data (PAN=YYMM...) in Base64: declined when expired, else for the reason given if any. */
    private void track2(Tx x, String data, String why) throws Exception {
        String[] track = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.US_ASCII).split("=", 2);
        judge(x, expired(x, track[0], track.length > 1 && track[1].length() >= 4 ? track[1].substring(0, 4) : "") ? "Card expired" : why);
    }

    /** Records the card of the PAN and tells whether its expiry (YYMM or YYYYMM) has passed. */
    private boolean expired(Tx x, String pan, String expiry) throws Exception {
        String type = "unknown";
        for (String[] scheme : SCHEMES) {
            type = type.equals("unknown") && pan.matches(scheme[1].substring(1) + ".*") ? scheme[0] : type;
        }
        x.card = o("last_4_digits", pan.substring(Math.max(0, pan.length() - 4)), "type", type.toUpperCase());
        Calendar now = Calendar.getInstance();
        int year = expiry.matches("[0-9]{4,6}") ? Integer.parseInt(expiry.substring(0, expiry.length() - 2)) : 0;
        int month = year > 0 ? Integer.parseInt(expiry.substring(expiry.length() - 2)) : 0;
        year += year < 100 ? 2000 : 0;
        return month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
    }

    /** A card payment pending: declined for the reason given, else settled. */
    private void judge(Tx x, String why) {
        if (x.st == 10 && why != null) {
            x.st = 20;
            x.why = why;
        } else {
            settle(x);
        }
    }

    private JSONObject receipt(Merchant m, JSONObject p) throws Exception {
        Tx x = find(m, y -> y.code.equals(p.optString("transaction_code")));
        String email = p.optString("email"), phone = p.optString("phone");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || email.isEmpty() && phone.isEmpty()) {
            throw bad("Invalid e-mail address or phone number");
        }
        String text = ": receipt " + x.code + ", " + money(x.amt) + " " + x.cur + ", " + status(x.st).toLowerCase();
        if (!email.isEmpty()) {
            outbox.add("email " + email + text);
        }
        if (!phone.isEmpty()) {
            outbox.add("sms " + phone + text);
        }
        return new JSONObject();
    }

    private Tx find(Merchant m, Predicate<Tx> filter) {
        for (int i = txs.size() - 1; i >= 0; i--) {
            if (txs.get(i).m == m && filter.test(txs.get(i))) {
                return txs.get(i);
            }
        }
        throw bad("Unknown transaction");
    }

    /** A payment the customer authorised: approved within the merchant's limit. */
    private void settle(Tx x) {
        if (x.st == 10 || x.st == 30) {
            x.st = x.amt > x.m.limit ? 20 : 11;
            x.why = x.st == 20 ? "Declined: the amount is above the limit of " + money(x.m.limit) + " " + x.cur : null;
        }
    }

    private JSONObject result(Tx x) throws Exception {
        JSONObject info = o("transaction_code", x.code, "merchant_code", x.m.code, "foreign_transaction_id", x.fid, "amount", x.amt,
                "tip_amount", x.tip, "vat_amount", x.vat, "currency", x.cur, "status", status(x.st), "entry_mode", x.entry,
                "products", x.products, "payment_type", x.entry.equals("none") ? "CASH" : x.entry.equals("chip") ? "POS" : "ECOM",
                "card", x.card, "installments", x.p.opt("installments"));
        JSONObject result = o("transaction_id", x.id, "tx_id", String.valueOf(x.id), "status", x.st, "transaction_code", x.code,
                "server_transaction_id", x.sid, "merchant_code", x.m.code,
                "transaction", o("tx_code", x.code, "tx_result", x.st == 11, "info", info));
        if (x.st == 11) {
            JSONObject screen = json("{ref:'successful_receipt_screen',type:'receipt',title:'Payment successful',skippable:true,"
                    + "sections:[{ref:'receipt_input_section',title:'Send a receipt',fields:[{ref:'email',title:'E-mail',"
                    + "placeholder_text:'name@example.com',keyboard_type:'email',validation:{optional:true}},"
                    + "{ref:'phone',title:'Mobile phone',keyboard_type:'phone'}]}],buttons:[{ref:'send_success_receipt_button',"
                    + "name:'Send',directive:{action:'api_call',api:'triangle',method:'request_receipt'}},"
                    + "{ref:'skip_receipt_button',name:'Skip'}]}");
            screen.getJSONArray("sections").getJSONObject(0).getJSONArray("fields").getJSONObject(1).put("validation", phone(x.m, true));
            result.put("show_screen", "successful_receipt_screen").put("screens", new JSONArray().put(screen
                    .put("supp_info", o("images", o("successful", images("successful"))))));
        } else if (x.st == 20 || x.st == 33) {
            result.put("show_screen", "failed_transaction_screen").put("screens", new JSONArray().put(
                    json("{ref:'failed_transaction_screen',type:'tx_failed',title:'Payment failed',buttons:[{ref:'dismiss_button',name:'Close'}]}")
                            .put("supp_info", o("message_text_1", "The payment was not completed.", "message_text_2", x.why,
                                    "images", o("failed", images("failed"))))));
        }
        return result;
    }

    /** Phone validation for the merchant's country, with the dialling rules the app checks numbers by. */
    private static JSONObject phone(Merchant m, boolean optional) throws Exception {
        String[] r = rule(m.country);
        return o("optional", optional, "type", "phone", "phone_spec", r == null ? null : o("countries", new JSONArray(),
                "local_country", o("country_code", r[0], "country_prefix", r[1], "international_dial_prefix", "00", "national_trunk", r[2],
                        "mobile_prefix_regex", r[3], "subscriber_number_length_min", Integer.parseInt(r[4]),
                        "subscriber_number_length_max", Integer.parseInt(r[5]))));
    }

    private static String[] rule(String country) {
        for (String rule : COUNTRIES.split(";")) {
            if (rule.startsWith(country.toUpperCase() + ":")) {
                return rule.split(":", -1);
            }
        }
        return null;
    }

    /** Image URLs per screen density; "@@" becomes this server's URL when the answer is sent. */
    private static JSONObject images(String name) throws Exception {
        String url = "@@img/" + name + "?";
        return o("mdpi", url + 1, "hdpi", url + 1.5, "xhdpi", url + 2, "xxhdpi", url + 3, "xxxhdpi", url + 4);
    }

    /** A tile in the colour of the image's name, sized for the density asked. */
    private static byte[] png(String path, String density) throws Exception {
        int size = (int) (16 * Double.parseDouble(density == null ? "1" : density));
        BufferedImage image = new BufferedImage(3 * size, 2 * size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(path.hashCode() | 0xff000000, true));
        graphics.fillRoundRect(0, 0, 3 * size, 2 * size, size / 2, size / 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private synchronized String page(String path, String query) {
        if (path.startsWith("/pay/")) {
            return pay(path.substring(5), query == null);
        }
        String otp = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            otp = pair.startsWith("c=") ? pair.substring(2) : otp;
        }
        if (otp == null || !otps.containsKey(otp)) {
            return null;
        }
        Merchant m = otps.remove(otp);
        return "<html><body><h1>" + (m == null ? "Sign up" : m.email) + "</h1><p>" + path + "</p>"
                + "<button onclick=\"send('dismiss')\">Close</button><script>function send(a,p){Android.send(JSON.stringify("
                + "{token:'" + otp + "',directive:{action:a,params:p||{}}}))}send('show_progress',{progress:100})</script></body></html>";
    }

    private KeyPair keys() throws Exception {
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        }
        return keyPair;
    }

    private static String status(int status) {
        return status == 11 ? "SUCCESSFUL" : status == 20 ? "FAILED" : status == 33 ? "CANCELLED" : "PENDING";
    }

    private static double number(JSONObject o, String key) {
        return o.has(key) ? Double.parseDouble(o.opt(key).toString()) : 0;
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }
}
