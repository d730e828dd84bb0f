/*
 * Encrypts and decrypts data with AES in GCM mode under a key given as a Base64 string, and wraps
 * JSON bodies in an envelope of e2ee marker, iv and ct fields. decodeKey validates the key for
 * both directions. encrypt and decrypt work on bytes, and encryptPayload and decryptPayload sit on
 * top of them for JSON. The byte-level methods return null on failure, and the JSON methods turn
 * that into returning the body they were given unchanged. One shared SecureRandom supplies every
 * IV.
 */
package app.ui;

import android.util.Base64;

import androidx.media3.common.SharedHelpers;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import TextUtils2.StringUtils;
import runtime.Checks;

public abstract class E2eeCrypto {

    /**
     * Shared by all encrypt calls so every message gets its own unpredictable 12-byte IV.
     */
    public static final SecureRandom random = new SecureRandom();

    // Accepts standard or URL-safe Base64; returns null unless the result is a 16, 24 or 32 byte AES key.
    public static byte[] decodeKey(final String keyB64) {
        Checks.checkNotNullParameter("keyB64", keyB64);
        // Surrounding whitespace is trimmed first, and an empty or blank key returns null before
        // any decoding.
        final String v = StringUtils.trim(keyB64).toString();
        int len = v.length();
        if (len == 0) {
            return null;
        }
        byte[] decoded;
        try {
            decoded = Base64.decode(v, Base64.DEFAULT);
        } catch (Throwable t) {
            try {
                // If the default decode throws, the same text is retried with other Base64 flags,
                // and null is returned only if both attempts fail.
                decoded = Base64.decode(v, 0x0A);
            } catch (Throwable t2) {
                return null;
            }
        }
        // 16, 24 and 32 bytes are the AES-128, AES-192 and AES-256 key sizes. A 44-character
        // standard Base64 key decodes to 32 bytes and passes, while one that decodes to 20 bytes
        // gets null.
        if (decoded.length == 16 || decoded.length == 24 || decoded.length == 32) {
            return decoded;
        }
        return null;
    }

    public static byte[] decrypt(final byte[] ct, final String ivB64, final String keyB64) {
        Checks.checkNotNullParameter("ivB64", ivB64);
        Checks.checkNotNullParameter("keyB64", keyB64);
        final byte[] key = decodeKey(keyB64);
        if (key == null) {
            return null;
        }
        try {
            final byte[] iv = Base64.decode(StringUtils.trim(ivB64).toString(), Base64.DEFAULT);
            // GCM is used here with a 96-bit nonce, and any other IV length returns null before
            // reaching the cipher.
            if (iv.length != 12) {
                return null;
            }
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, iv));
            // doFinal checks the 128-bit authentication tag, which must be appended to ct. A wrong
            // key or IV, or altered data, throws, and that is turned into null.
            return cipher.doFinal(ct);
        } catch (Throwable t) {
            return null;
        }
    }

    public static EncryptedPayload encrypt(final byte[] plaintext, final String keyB64) {
        Checks.checkNotNullParameter("keyB64", keyB64);
        final byte[] key = decodeKey(keyB64);
        if (key == null) {
            return null;
        }
        try {
            final byte[] iv = new byte[12];
            // A fresh IV per call matters, because reusing one IV with the same key in GCM exposes
            // the plaintexts and the authentication key.
            random.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, iv));
            final byte[] ciphertext = cipher.doFinal(plaintext);
            // NO_WRAP keeps both strings on one line so they can sit in a JSON field.
            final String ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP);
            Checks.checkNotNullExpressionValue("encodeToString(...)", ivB64);
            Checks.checkNotNull(ciphertext);
            final String ctB64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP);
            Checks.checkNotNullExpressionValue("encodeToString(...)", ctB64);
            return new EncryptedPayload(ciphertext, ivB64, ctB64);
        } catch (Throwable t) {
            return null;
        }
    }

    public static JSONObject decryptPayload(final JSONObject body, final String keyB64) {
        Checks.checkNotNullParameter("keyB64", keyB64);
        // Bodies without this exact marker are treated as plaintext and returned as they are.
        if (!Checks.areEqual(body.optString("e2ee", ""), "aes-256-gcm-v1")) {
            return body;
        }
        final String k = StringUtils.trim(keyB64).toString();
        if (k.length() == 0) {
            return body;
        }
        final String iv = SharedHelpers.optString(body, "iv", "", "optString(...)");
        final String ctB64 = SharedHelpers.optString(body, "ct", "", "optString(...)");
        if (iv.length() == 0 || ctB64.length() == 0) {
            return body;
        }
        try {
            final byte[] ct = Base64.decode(ctB64, Base64.DEFAULT);
            Checks.checkNotNull(ct);
            // Passes the trimmed key, which decrypt trims again and decodes. Any failure here,
            // including plaintext that is not valid JSON, yields the original body, so callers
            // cannot tell an undecryptable envelope from an unencrypted one.
            final byte[] plain = decrypt(ct, iv, k);
            if (plain == null) {
                return body;
            }
            final Charset utf8 = StandardCharsets.UTF_8;
            Checks.checkNotNullExpressionValue("UTF_8", utf8);
            return new JSONObject(new String(plain, utf8));
        } catch (Throwable t) {
            return body;
        }
    }

    public static JSONObject encryptPayload(final JSONObject plainBody, final String keyB64) throws JSONException {
        Checks.checkNotNullParameter("keyB64", keyB64);
        final String k = StringUtils.trim(keyB64).toString();
        if (k.length() == 0) {
            return plainBody;
        }
        final String raw = plainBody.toString();
        Checks.checkNotNullExpressionValue("toString(...)", raw);
        final Charset utf8 = StandardCharsets.UTF_8;
        Checks.checkNotNullExpressionValue("UTF_8", utf8);
        final byte[] bytes = raw.getBytes(utf8);
        Checks.checkNotNullExpressionValue("getBytes(...)", bytes);
        final EncryptedPayload payload = encrypt(bytes, k);
        if (payload == null) {
            return plainBody;
        }
        // Produces the envelope decryptPayload expects; the raw ciphertext bytes in the payload
        // are not used here.
        final JSONObject result = new JSONObject().put("e2ee", "aes-256-gcm-v1").put("iv", payload.iv).put("ct", payload.ciphertextBase64);
        Checks.checkNotNullExpressionValue("put(...)", result);
        return result;
    }

}
