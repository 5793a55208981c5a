/*
 * Keeps one session token on the device, encrypted with an AES-256-GCM Android Keystore key, and
 * stores the Base64 ciphertext and nonce in a private preferences file. save validates the token,
 * encrypts it with fixed authenticated data and writes both values in one synchronous commit. load
 * reverses this and returns null when nothing is stored. The key is created on first use, with
 * StrongBox tried first, and clear removes the stored values but keeps the key.
 */
package com.melroro.socialtrc20.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class AndroidSessionStore {
    private static final String PREFERENCES = "protected_session_v1";
    private static final String KEY_ALIAS = "social_trc20_session_v1";
    private static final String CIPHERTEXT = "ciphertext";
    private static final String NONCE = "nonce";
    /**
     * Bound into every encryption as authenticated data, so a ciphertext made under another
     * context string fails the GCM tag check on load.
     */
    private static final byte[] AAD = "com.melroro.socialtrc20:session:v1"
            .getBytes(StandardCharsets.UTF_8);

    private final SharedPreferences preferences;

    public AndroidSessionStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean hasSession() {
        // Both values must be present; a lone ciphertext or nonce counts as no session.
        return preferences.contains(CIPHERTEXT) && preferences.contains(NONCE);
    }

    public void save(String token) throws GeneralSecurityException {
        validateToken(token);
        byte[] plaintext = token.getBytes(StandardCharsets.UTF_8);
        byte[] ciphertext = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the Keystore cipher picks the nonce; it is read back with getIV
            // and stored beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            cipher.updateAAD(AAD);
            ciphertext = cipher.doFinal(plaintext);
            boolean stored = preferences.edit()
                    .putString(CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                    .putString(NONCE, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .commit();
            if (!stored) {
                throw new GeneralSecurityException("failed to persist session");
            }
        } finally {
            Arrays.fill(plaintext, (byte) 0);
            if (ciphertext != null) {
                Arrays.fill(ciphertext, (byte) 0);
            }
        }
    }

    public String load() throws GeneralSecurityException {
        if (!hasSession()) {
            return null;
        }
        byte[] ciphertext = null;
        byte[] nonce = null;
        byte[] plaintext = null;
        try {
            ciphertext = Base64.decode(preferences.getString(CIPHERTEXT, ""), Base64.NO_WRAP);
            nonce = Base64.decode(preferences.getString(NONCE, ""), Base64.NO_WRAP);
            // Size gate before decryption: the nonce must be the 12 bytes GCM uses, and the
            // ciphertext, which includes the 16-byte tag, must be 32 to 2048 bytes.
            if (ciphertext.length < 32 || ciphertext.length > 2048 || nonce.length != 12) {
                throw new GeneralSecurityException("invalid protected session size");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(AAD);
            // Throws if the tag does not verify, for example after the ciphertext, nonce or
            // authenticated data changed or the key was replaced.
            plaintext = cipher.doFinal(ciphertext);
            String token = new String(plaintext, StandardCharsets.UTF_8);
            // Decrypted tokens must pass the same rules as saved ones, so bad content surfaces as
            // GeneralSecurityException.
            validateToken(token);
            return token;
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("invalid protected session", error);
        } finally {
            if (ciphertext != null) {
                Arrays.fill(ciphertext, (byte) 0);
            }
            if (nonce != null) {
                Arrays.fill(nonce, (byte) 0);
            }
            if (plaintext != null) {
                Arrays.fill(plaintext, (byte) 0);
            }
        }
    }

    public void clear() {
        // Clears every entry in this preferences file; the Keystore key stays, so a later save
        // reuses it.
        if (!preferences.edit().clear().commit()) {
            throw new IllegalStateException("failed to clear protected session");
        }
    }

    private SecretKey getOrCreateKey() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            keyStore.load(null);
        } catch (IOException error) {
            throw new GeneralSecurityException("failed to open Android Keystore", error);
        }
        SecretKey existingKey = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (existingKey != null) {
            return existingKey;
        }
        // StrongBoxUnavailableException means the device has no StrongBox; the same alias is then
        // generated in ordinary Keystore storage.
        try {
            return generateKey(true);
        } catch (StrongBoxUnavailableException ignored) {
            return generateKey(false);
        }
    }

    private static SecretKey generateKey(boolean strongBox) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        KeyGenParameterSpec specification = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUnlockedDeviceRequired(true)
                .setIsStrongBoxBacked(strongBox)
                .build();
        generator.init(specification);
        return generator.generateKey();
    }

    private static void validateToken(String token) throws GeneralSecurityException {
        // Accepted tokens have 32 to 1024 chars and no whitespace or control characters; for
        // example, a 40-char token with a space inside is rejected.
        if (token == null || token.length() < 32 || token.length() > 1024) {
            throw new GeneralSecurityException("invalid session token");
        }
        for (int index = 0; index < token.length(); index++) {
            char item = token.charAt(index);
            if (Character.isWhitespace(item) || Character.isISOControl(item)) {
                throw new GeneralSecurityException("invalid session token");
            }
        }
    }
}
