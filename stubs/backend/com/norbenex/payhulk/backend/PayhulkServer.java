/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on 127.0.0.1 that
 * serves every path the app calls (see README), computed from the state loaded from data.json
 * beside it and from each request. It also stands in for the payment gateway: a page that takes
 * the WebView's form post and answers unpaid. Mails (verification codes, recovery) are printed on
 * the console instead of sent.
 */
package com.norbenex.payhulk.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayhulkServer implements HttpHandler {

    static final int PAGE = 10;
    static final String[] CART_NAMES = {"", "Prepaid Mobile", "DTH Recharge", "Prepaid Datacard", "", "", "Wallet Deposit"};

    final File dir;
    HttpServer http;
    String base;
    JSONObject data;
    final Map<String, JSONObject> accounts = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, JSONObject> pendingOrders = new HashMap<>();
    final Map<String, byte[]> profilePics = new HashMap<>();
    final Random random = new Random();

    public PayhulkServer(File dir) {
        this.dir = dir;
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one) and returns the address the app is pointed at. */
    public String start(int port) throws Exception {
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** Loads data.json again: the seeded accounts and the catalogue; sessions and orders are dropped. */
    public synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), "UTF-8"));
        accounts.clear();
        tokens.clear();
        pendingOrders.clear();
        profilePics.clear();
        JSONArray seeded = data.getJSONArray("accounts");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject account = seeded.getJSONObject(i);
            account.put("trans", new JSONArray()).put("promo", "");
            accounts.put(account.getString("email"), account);
        }
    }

    public synchronized JSONObject account(String email) {
        return accounts.get(email);
    }

    /** The payment gateway stand-in answers unpaid. */
    protected boolean gatewayPays(JSONObject order) {
        return false;
    }

    @Override
    public void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            byte[] body = read(exchange.getRequestBody());
            if (path.startsWith("/public/images/")) {
                image(exchange, path.substring("/public/images/".length()));
            } else if (path.equals("/payu")) {
                Map<String, String> form = form(new String(body, "UTF-8"));
                exchange.getResponseHeaders().add("Location", gateway(form));
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (path.startsWith("/android/payment=")) {
                send(exchange, 200, "text/html", "<html><body>Returning to the app</body></html>".getBytes("UTF-8"));
            } else if (path.startsWith("/android104/")) {
                String name = path.substring("/android104/".length());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                JSONObject request = type != null && type.startsWith("application/x-www-form-urlencoded")
                        ? new JSONObject(form(new String(body, "UTF-8"))) : new JSONObject(new String(body, "UTF-8"));
                JSONObject reply;
                synchronized (this) {
                    reply = api(name, request);
                }
                if (reply == null) {
                    send(exchange, 404, "text/plain", "unknown path".getBytes("UTF-8"));
                } else {
                    send(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
                }
            } else {
                send(exchange, 404, "text/plain", "unknown path".getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            } catch (Exception ignored) {
                exchange.close();
            }
        }
    }

    JSONObject api(String name, JSONObject req) throws Exception {
        JSONObject reply = new JSONObject();
        switch (name) {
            case "doLogin": {
                JSONObject account = accounts.get(req.optString("email"));
                if (account == null || !account.getString("pass").equals(req.optString("pass"))) {
                    return reply.put("status", "2");
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, account.getString("email"));
                return reply.put("status", "1").put("token", token)
                        .put("verified", account.getString("verified")).put("blocked", account.getString("blocked"));
            }
            case "doSignup": {
                String email = req.optString("email");
                if (email.isEmpty() || req.optString("name").isEmpty() || req.optString("pass").isEmpty()) {
                    return reply.put("status", "Please enter all fields");
                }
                if (accounts.containsKey(email)) {
                    return reply.put("status", "Email already registered");
                }
                JSONObject account = new JSONObject().put("email", email).put("pass", req.getString("pass"))
                        .put("name", req.optString("name")).put("mobile", req.optString("mobile"))
                        .put("verified", "0").put("blocked", "0").put("refby", req.optString("refby"))
                        .put("refcode", "PH" + (100000 + random.nextInt(900000))).put("bal", 0).put("limit", 10000)
                        .put("coins", 0).put("address", "").put("city", "").put("state_id", "").put("pincode", "")
                        .put("profile_pic", "").put("trans", new JSONArray()).put("promo", "");
                accounts.put(email, account);
                mailCode(account);
                return reply.put("status", "1");
            }
            case "doForgot": {
                JSONObject account = accounts.get(req.optString("recovery_email"));
                if (account == null) {
                    return reply.put("status", "2");
                }
                System.out.println("[mail to " + account.getString("email") + "] password recovery mail");
                return reply.put("status", "1");
            }
            case "doVerify": {
                JSONObject account = accounts.get(tokens.get(req.optString("token")));
                if (account == null) {
                    return reply.put("isValid", "0");
                }
                if (account.getString("verified").equals("1")) {
                    return reply.put("status", 2);
                }
                if (!account.getString("veri_code").equals(req.optString("veri_code"))) {
                    return reply.put("status", 3);
                }
                account.put("verified", "1");
                return reply.put("status", 1);
            }
            case "doResendMail": {
                JSONObject account = accounts.get(tokens.get(req.optString("token")));
                if (account == null) {
                    return reply.put("status", 2);
                }
                mailCode(account);
                return reply.put("status", 1);
            }
            case "getRewards":
                return reply.put("rewards", page(data.getJSONArray("rewards"), req));
            case "getCampaigns":
                return reply.put("campaigns", page(data.getJSONArray("campaigns"), req));
            case "getOffers": {
                JSONArray offers = page(data.getJSONArray("offers"), req);
                for (int i = 0; i < offers.length(); i++) {
                    offers.put(i, new JSONObject(offers.getJSONObject(i).toString()));
                    offers.getJSONObject(i).remove("offer_terms");
                }
                return reply.put("offers", offers);
            }
            case "getOfferTerms": {
                JSONArray terms = new JSONArray();
                JSONArray offers = data.getJSONArray("offers");
                for (int i = 0; i < offers.length(); i++) {
                    JSONObject offer = offers.getJSONObject(i);
                    if (offer.getString("offer_id").equals(req.optString("offer_id"))) {
                        terms.put(new JSONObject().put("offer_msg", offer.getString("offer_msg")).put("offer_terms", offer.getString("offer_terms")));
                    }
                }
                return reply.put("offer_terms", terms);
            }
            case "android/getNotifs":
                return reply.put("notifs", page(data.getJSONArray("notifications"), req));
            case "loadPrepaidOp":
                return reply.put("operators", data.getJSONArray("prepaid_operators"));
            case "loadDthOp":
                return reply.put("operators", data.getJSONArray("dth_operators"));
            case "loadDatacardOp":
                return reply.put("operators", data.getJSONArray("datacard_operators"));
            case "loadCircles": {
                JSONArray circles = new JSONArray();
                JSONArray all = data.getJSONArray("circles");
                for (int i = 0; i < all.length(); i++) {
                    circles.put(new JSONObject().put("circle_id", all.getJSONObject(i).getString("circle_id"))
                            .put("circle_name", all.getJSONObject(i).getString("circle_name").replace("&", "&amp;")));
                }
                return reply.put("circles", circles);
            }
            case "loadPlans": {
                JSONArray plans = new JSONArray();
                JSONArray all = data.getJSONArray("plans");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject plan = all.getJSONObject(i);
                    if (plan.getString("op_code").equals(req.optString("op_code")) && plan.getString("circle_id").equals(req.optString("circle_id"))
                            && plan.getString("pt_id").equals(req.optString("pt_id"))) {
                        plans.put(plan);
                    }
                }
                return reply.put("plans", plans);
            }
        }
        if (!name.matches("changePass|getProfile|getProfileWithStates|saveprofile|setProfilePic|updateMobile|getWalletInfo"
                + "|getTrans|getRewardsWithCoins|doRedeem|getRefCode|showOrder|applyPromo|doOrder")) {
            return null;
        }
        // The screens behind a login: unknown token, unverified or blocked accounts get the flags only.
        JSONObject account = accounts.get(tokens.get(req.optString("token")));
        if (account == null) {
            return reply.put("isValid", "0");
        }
        reply.put("verified", account.getString("verified")).put("blocked", account.getString("blocked"));
        if (account.getString("verified").equals("0") || account.getString("blocked").equals("1")) {
            return reply;
        }
        switch (name) {
            case "changePass": {
                String oldpass = req.optString("oldpass"), newpass = req.optString("newpass"), repass = req.optString("repass");
                String status;
                if (oldpass.isEmpty() || newpass.isEmpty() || repass.isEmpty()) status = "4";
                else if (newpass.length() < 8 || newpass.length() > 15) status = "5";
                else if (!newpass.equals(repass)) status = "3";
                else if (!oldpass.equals(account.getString("pass"))) status = "2";
                else {
                    account.put("pass", newpass);
                    status = "1";
                }
                return reply.put("status", status);
            }
            case "getProfile":
                return reply.put("profile", profile(account));
            case "getProfileWithStates":
                return reply.put("profile", profile(account)).put("states", data.getJSONArray("states"));
            case "saveprofile": {
                if (req.optString("name").isEmpty()) {
                    return reply.put("status", "2");
                }
                for (String key : new String[]{"name", "mobile", "address", "city", "state_id", "pincode"}) {
                    account.put(key, req.optString(key));
                }
                return reply.put("status", "1");
            }
            case "setProfilePic": {
                byte[] image;
                try {
                    image = Base64.getMimeDecoder().decode(req.optString("image"));
                } catch (IllegalArgumentException e) {
                    return reply.put("status", "2");
                }
                if (image.length == 0) {
                    return reply.put("status", "2");
                }
                String file = UUID.randomUUID() + ".jpg";
                profilePics.put(file, image);
                account.put("profile_pic", file);
                return reply.put("status", "1");
            }
            case "updateMobile": {
                if (!req.optString("mobile").matches("[0-9]{10}")) {
                    return reply.put("status", "2");
                }
                account.put("mobile", req.getString("mobile"));
                return reply.put("status", "1");
            }
            case "getWalletInfo":
                return reply.put("bal", String.valueOf(account.getInt("bal"))).put("limit", String.valueOf(account.getInt("limit")));
            case "getTrans": {
                JSONArray trans = account.getJSONArray("trans"), newestFirst = new JSONArray();
                for (int i = trans.length() - 1; i >= 0; i--) {
                    newestFirst.put(trans.get(i));
                }
                return reply.put("trans", page(newestFirst, req));
            }
            case "getRewardsWithCoins":
                return reply.put("total_coins", String.valueOf(account.getInt("coins"))).put("rewards", page(data.getJSONArray("rewards"), req));
            case "doRedeem": {
                JSONArray rewards = data.getJSONArray("rewards");
                for (int i = 0; i < rewards.length(); i++) {
                    JSONObject reward = rewards.getJSONObject(i);
                    if (reward.getString("rew_id").equalsIgnoreCase(req.optString("rid")) && account.getInt("coins") >= reward.getInt("min_coins")) {
                        account.put("coins", account.getInt("coins") - reward.getInt("min_coins"));
                        return reply.put("status", "true");
                    }
                }
                return reply.put("status", "false");
            }
            case "getRefCode":
                return reply.put("refcode", account.getString("refcode"));
            case "applyPromo": {
                int discount = discount(req.optString("promo_code"));
                JSONObject res = new JSONObject();
                if (discount > 0) {
                    account.put("promo", req.getString("promo_code"));
                    res.put("promo_status", "1").put("promo_resText", "Promo code applied: Rs. " + discount + " off");
                } else {
                    res.put("promo_status", "2").put("promo_resText", "Invalid promo code");
                }
                return reply.put("promo_res", res);
            }
            case "showOrder": {
                JSONObject order = order(account, req, account.getString("promo"));
                return reply.put("payment_details", new JSONObject().put("order_details", order.getString("details"))
                                .put("serv_amt", String.valueOf(order.getInt("amount"))).put("total_amt", String.valueOf(order.getInt("total"))))
                        .put("mobile_number", !account.getString("mobile").isEmpty())
                        .put("wallet_bal", String.valueOf(account.getInt("bal")));
            }
            default: { // doOrder
                JSONObject order = order(account, req, req.optString("promo_code"));
                account.put("promo", "");
                String txnid = "TXN" + System.currentTimeMillis() + random.nextInt(1000);
                order.put("txnid", txnid).put("email", account.getString("email"));
                JSONObject details = new JSONObject();
                reply.put("mobile_number", !account.getString("mobile").isEmpty());
                if (order.getInt("total") == 0) {
                    finish(order, true);
                    return reply.put("payment_details", details.put("payment_status", "1").put("service_status", "1")
                            .put("trans_id", txnid).put("total_amt", String.valueOf(order.getInt("amount") - order.getInt("discount"))));
                }
                pendingOrders.put(txnid, order);
                String amount = String.valueOf(order.getInt("total"));
                String key = "payhulk-stand-in";
                String productinfo = CART_NAMES[order.getInt("type")];
                String firstname = account.getString("name"), email = account.getString("email");
                return reply.put("payment_details", details.put("payment_status", "0").put("total_amt", amount)
                        .put("payu_array", new JSONObject().put("payu_address", base + "payu").put("txnid", txnid)
                                .put("amount", amount).put("hash", sha512(key + "|" + txnid + "|" + amount + "|" + productinfo + "|" + firstname + "|" + email))
                                .put("phone", account.getString("mobile")).put("firstname", firstname).put("productinfo", productinfo)
                                .put("drop_category", "").put("email", email).put("key", key)
                                .put("curl", base + "android/payment=0").put("furl", base + "android/payment=0")
                                .put("surl", base + "android/payment=1&status=1")));
            }
        }
    }

    /** Prices a cart: the amount is the third field of prepaid, DTH and datacard carts, the whole value of a deposit. */
    JSONObject order(JSONObject account, JSONObject req, String promo) throws JSONException {
        int type = Integer.parseInt(req.getString("cart_type"));
        String[] value = req.getString("cart_value").split(",");
        int amount = Integer.parseInt(type == 6 ? value[0] : value[2]);
        if (amount <= 0 || (type != 6 && value.length != (type == 1 ? 6 : 4)) || CART_NAMES[type].isEmpty()) {
            throw new JSONException("bad cart");
        }
        String details = type == 6 ? "Wallet deposit of Rs. " + amount
                : CART_NAMES[type] + " - " + value[0] + ", " + value[value.length - (type == 1 ? 2 : 1)]
                + (type == 1 ? ", " + value[5].replace("%26", "&") : "") + ", Rs. " + amount;
        int discount = Math.min(discount(promo), amount);
        int wallet = type != 6 && "1".equals(req.optString("use_wallet")) ? Math.min(account.getInt("bal"), amount - discount) : 0;
        return new JSONObject().put("type", type).put("amount", amount).put("discount", discount).put("wallet", wallet)
                .put("total", amount - discount - wallet).put("details", details);
    }

    /** Charges the wallet part, credits a deposit and keeps the order as a transaction. */
    void finish(JSONObject order, boolean paid) throws JSONException {
        JSONObject account = accounts.get(order.getString("email"));
        int type = order.getInt("type");
        if (paid) {
            account.put("bal", account.getInt("bal") - order.getInt("wallet") + (type == 6 ? order.getInt("amount") : 0));
        }
        account.getJSONArray("trans").put(new JSONObject().put("trans_id", order.getString("txnid"))
                .put("service_amt", String.valueOf(order.getInt("amount")))
                .put("trans_time", new SimpleDateFormat("dd MMM yyyy, HH:mm").format(new Date()))
                .put("trans_type", String.valueOf(type)).put("trans_details", order.getString("details"))
                .put("stxn_status", type == 6 ? JSONObject.NULL : paid ? "1" : "3").put("txn_status", paid ? "1" : "3"));
    }

    /**
     * The payment gateway stand-in: takes the form post, checks its amount and hash as a gateway
     * does, and sends the browser to the form's success or failure URL.
     */
    synchronized String gateway(Map<String, String> form) throws Exception {
        JSONObject order = pendingOrders.remove(form.get("txnid"));
        String hash = sha512(form.get("key") + "|" + form.get("txnid") + "|" + form.get("amount") + "|" + form.get("productinfo")
                + "|" + form.get("firstname") + "|" + form.get("email"));
        if (order == null || !String.valueOf(order.getInt("total")).equals(form.get("amount")) || !hash.equals(form.get("hash"))) {
            return form.get("furl");
        }
        boolean paid = gatewayPays(order);
        finish(order, paid);
        return form.get(paid ? "surl" : "furl");
    }

    JSONObject profile(JSONObject account) throws JSONException {
        String state = "";
        JSONArray states = data.getJSONArray("states");
        for (int i = 0; i < states.length(); i++) {
            if (states.getJSONObject(i).getString("state_id").equals(account.getString("state_id"))) {
                state = states.getJSONObject(i).getString("state");
            }
        }
        JSONObject profile = new JSONObject().put("state", state);
        for (String key : new String[]{"name", "mobile", "profile_pic", "address", "city", "pincode"}) {
            profile.put(key, account.getString(key));
        }
        return profile;
    }

    int discount(String code) throws JSONException {
        JSONArray promos = data.getJSONArray("promos");
        for (int i = 0; i < promos.length(); i++) {
            if (promos.getJSONObject(i).getString("code").equalsIgnoreCase(code)) {
                return promos.getJSONObject(i).getInt("discount");
            }
        }
        return 0;
    }

    void mailCode(JSONObject account) throws JSONException {
        account.put("veri_code", String.valueOf(100000 + random.nextInt(900000)));
        System.out.println("[mail to " + account.getString("email") + "] your verification code is " + account.getString("veri_code"));
    }

    /** Ten entries from the offset the app sends as "count". */
    static JSONArray page(JSONArray all, JSONObject req) throws JSONException {
        JSONArray page = new JSONArray();
        int from = Integer.parseInt(req.optString("count", "0"));
        for (int i = from; i < all.length() && i < from + PAGE; i++) {
            page.put(all.get(i));
        }
        return page;
    }

    void image(HttpExchange exchange, String name) throws Exception {
        byte[] bytes = name.startsWith("profile_pic/") ? profilePics.get(name.substring("profile_pic/".length())) : null;
        File file = new File(dir, "images/" + name);
        if (bytes == null && !name.contains("..") && file.isFile()) {
            bytes = Files.readAllBytes(file.toPath());
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain", "no such image".getBytes("UTF-8"));
        } else {
            send(exchange, 200, name.endsWith(".jpg") ? "image/jpeg" : "image/png", bytes);
        }
    }

    static String sha512(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Runs the stand-in on its own, on port payhulk.port (8080); the app is then started with -Dpayhulk.host=<printed address>. */
    public static void main(String[] args) throws Exception {
        PayhulkServer server = new PayhulkServer(new File("stubs/backend"));
        System.out.println("Payhulk backend stand-in on " + server.start(Integer.getInteger("payhulk.port", 8080)));
        System.out.println("Seeded accounts: demo@payhulk.test / demo12345, blocked@payhulk.test / blocked123");
    }
}
