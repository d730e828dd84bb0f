// Stand-in for the account, device, billing and feedback services the app reaches through the PC
// server (/api/account/*, /api/devices*, /api/billing/verify, /api/feedback). Accounts, sessions
// and devices are kept in memory. The plan is "free" everywhere: licence verification always
// refuses, and only a test's own call (PcServer.setPlan) can report a paid plan.
package pcserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts, sessions and devices live only in this object's maps behind one lock, so they last
 * only as long as the instance. A session token never expires here: it ends only through logout or
 * when its device is revoked. The 5 MB, 20 MB and unlimited upload tiers are chosen from the
 * static plan field alone.
 */
final class Accounts {
    /** Plan reported everywhere; only PcServer.setPlan (tests) changes it. */
    static volatile String plan = "free";

    private static final class Account {
        String email, displayName;
        byte[] salt, hash;
    }

    private static final class Device {
        String id, name, platform, email = "";
        boolean locked;
        double lastSeen;
    }

    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byEmail = new HashMap<>();
    /** session token -> {email, device id} */
    private final Map<String, String[]> sessions = new HashMap<>();
    private final LinkedHashMap<String, Device> devices = new LinkedHashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final String pcId, pcName;

    Accounts(String pcId, String pcName) {
        this.pcId = pcId;
        this.pcName = pcName;
    }

    // ---- plan -----------------------------------------------------------------------------------

    /** Upload limit of the plan in bytes; -1 = none (premium). */
    static long limitBytes() {
        switch (plan) {
            case "premium":
                return -1L;
            case "pro":
                return 20L * 1048576L;
            default:
                return 5L * 1048576L;
        }
    }

    private static Json tierInfo() {
        long limit = limitBytes();
        double mb = limit > 0 ? limit / 1048576.0 : -1;
        return new Json().put("tier", plan).put("file_max_mb", mb).put("file_limit_bytes", limit)
                .put("video_max_mb", mb).put("video_limit_bytes", limit)
                .put("live_dubbing_enabled", plan.equals("premium"))
                .put("max_pcs", plan.equals("premium") ? 5 : plan.equals("pro") ? 2 : 1);
    }

    /** Subscription payload (network.md 2.4.4) as seen by one device. */
    private Json subscription(Json out, String deviceId) {
        Device d = devices.get(deviceId == null ? "" : deviceId);
        return out.put("tier", plan).put("tier_info", tierInfo()).put("device_locked", d != null && d.locked)
                .put("pc_id", pcId)
                .put("linked_pcs", new JSONArray().put(new Json().put("pc_id", pcId).put("name", pcName)));
    }

    private static Json fail(int code, String error, String message) {
        return Chats.error(error).put("http_code", code).put("message", message);
    }

    // ---- accounts -------------------------------------------------------------------------------

    private byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return md.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private Device touchDevice(JSONObject b, String headerDeviceId) {
        String id = b.optString("device_id", "").trim();
        if (id.isEmpty()) id = headerDeviceId == null ? "" : headerDeviceId.trim();
        if (id.isEmpty()) return null;
        Device d = devices.computeIfAbsent(id, k -> new Device());
        d.id = id;
        String name = b.optString("device_name", "").trim();
        if (!name.isEmpty() || d.name == null) d.name = name.isEmpty() ? "Device" : name;
        d.platform = b.optString("platform", d.platform == null ? "android" : d.platform);
        d.lastSeen = System.currentTimeMillis() / 1000.0;
        return d;
    }

    private Json signedIn(Account a, String token, String deviceId) {
        Json account = new Json().put("email", a.email).put("display_name", a.displayName)
                .put("session_token", token).put("tier", plan);
        return subscription(new Json().put("ok", true).put("account", account).put("email", a.email)
                .put("display_name", a.displayName).put("session_token", token), deviceId);
    }

    private Json startSession(Account a, JSONObject b, String headerDeviceId) {
        Device d = touchDevice(b, headerDeviceId);
        String token = newToken();
        sessions.put(token, new String[]{a.email, d != null ? d.id : ""});
        if (d != null) d.email = a.email;
        return signedIn(a, token, d != null ? d.id : null);
    }

    Json register(JSONObject b, String headerDeviceId) {
        synchronized (lock) {
            String email = b.optString("email", "").trim().toLowerCase();
            String password = b.optString("password", "");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return fail(400, "invalid_email", "Please enter a valid email address.");
            }
            if (password.length() < 6) {
                return fail(400, "weak_password", "The password needs at least 6 characters.");
            }
            if (byEmail.containsKey(email)) {
                return fail(409, "email_exists", "An account with this email already exists.");
            }
            Account a = new Account();
            a.email = email;
            String name = b.optString("display_name", "").trim();
            a.displayName = name.isEmpty() ? email.substring(0, email.indexOf('@')) : name;
            a.salt = new byte[16];
            random.nextBytes(a.salt);
            a.hash = hash(a.salt, password);
            byEmail.put(email, a);
            return startSession(a, b, headerDeviceId);
        }
    }

    Json login(JSONObject b, String headerDeviceId) {
        synchronized (lock) {
            Account a = byEmail.get(b.optString("email", "").trim().toLowerCase());
            if (a == null || !Arrays.equals(a.hash, hash(a.salt, b.optString("password", "")))) {
                return fail(401, "invalid_credentials", "Wrong email or password.");
            }
            return startSession(a, b, headerDeviceId);
        }
    }

    Json logout(JSONObject b) {
        synchronized (lock) {
            String[] s = sessions.remove(b.optString("session_token", ""));
            Device d = devices.get(b.optString("device_id", s != null ? s[1] : ""));
            if (d != null) d.email = "";
            return new Json().put("ok", true).put("signed_out", s != null);
        }
    }

    /** Account and plan for the session in the body; without a session, the plan alone. */
    Json sync(JSONObject b, String headerDeviceId) {
        synchronized (lock) {
            String deviceId = b.optString("device_id", headerDeviceId == null ? "" : headerDeviceId);
            String token = b.optString("session_token", "").trim();
            if (token.isEmpty()) return subscription(new Json().put("ok", true), deviceId);
            String[] s = sessions.get(token);
            Account a = s == null ? null : byEmail.get(s[0]);
            if (a == null) return fail(401, "invalid_session", "Your session has ended. Please sign in again.");
            return signedIn(a, token, deviceId);
        }
    }

    // ---- devices --------------------------------------------------------------------------------

    Json devices(String headerDeviceId) {
        synchronized (lock) {
            JSONArray arr = new JSONArray();
            for (Device d : devices.values()) {
                arr.put(new Json().put("device_id", d.id).put("name", d.name).put("device_name", d.name)
                        .put("platform", d.platform).put("email", d.email).put("locked", d.locked)
                        .put("last_seen", d.lastSeen));
            }
            return subscription(new Json().put("ok", true).put("devices", arr), headerDeviceId);
        }
    }

    /** Removes the device and ends its sessions. */
    Json revoke(JSONObject b, String headerDeviceId) {
        synchronized (lock) {
            String id = b.optString("device_id", "").trim();
            if (devices.remove(id) == null) return fail(404, "device_not_found", "This device is not registered.");
            for (Iterator<String[]> it = sessions.values().iterator(); it.hasNext(); ) {
                if (it.next()[1].equals(id)) it.remove();
            }
            return subscription(new Json().put("ok", true).put("device_id", id), headerDeviceId);
        }
    }

    /** Registers the device with this PC; `locked` (premium only) is applied when given. */
    Json registerDevice(JSONObject b, String headerDeviceId) {
        synchronized (lock) {
            if (b.has("locked") && !b.isNull("locked") && b.optBoolean("locked", false) && !plan.equals("premium")) {
                return fail(403, "premium_required", "Device lock needs the Premium plan.");
            }
            Device d = touchDevice(b, headerDeviceId);
            if (d == null) return fail(400, "device_id_missing", "No device id was sent.");
            if (b.has("locked") && !b.isNull("locked")) d.locked = b.optBoolean("locked", false);
            return subscription(new Json().put("ok", true).put("device_id", d.id), d.id);
        }
    }

    // ---- billing, feedback ----------------------------------------------------------------------

    /** Licence / purchase verification: there is no licence service here, so every key is refused. */
    Json verify(JSONObject b) {
        String key = b.optString("license_key", b.optString("credential", "")).trim();
        return Chats.error(key.isEmpty() ? "license_key_empty" : "invalid_license_signature");
    }

    Json feedback(JSONObject b) {
        synchronized (lock) {
            if (b.optString("message", "").trim().isEmpty()) return fail(400, "empty_message", "The message is empty.");
            feedback.add(b);
            return new Json().put("ok", true).put("id", feedback.size());
        }
    }
}
