/*
 * Stores one wallet secret encrypted with an AES-256-GCM Keystore key that requires a recent
 * strong-biometric or device-credential unlock. save encodes the wallet with WalletBundleCodec,
 * encrypts it and commits the ciphertext, the nonce, the plain public address and a hardware flag
 * to a private preferences file. load decrypts the bundle, decodes it with the engine and checks
 * the decoded address against the stored one. availability reports whether the lock screen and
 * biometric setup this key needs exists, and prepare creates the key ahead of time. Plaintext and
 * ciphertext buffers are zero-filled after use.
 */
package com.melroro.socialtrc20.wallet;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

public final class AndroidWalletVault {
    private static final String PREFERENCES = "protected_wallet_v1";
    private static final String KEY_ALIAS = "social_trc20_wallet_v1";
    private static final String CIPHERTEXT = "ciphertext";
    private static final String NONCE = "nonce";
    private static final String ADDRESS = "address";
    private static final String HARDWARE_BACKED = "hardware_backed";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final byte[] AAD = "com.melroro.socialtrc20:local-wallet:v1"
            .getBytes(StandardCharsets.UTF_8);

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Engine passed to WalletBundleCodec.decode when a stored wallet is rebuilt.
     */
    private final TronWalletEngine engine;

    public AndroidWalletVault(Context context, TronWalletEngine engine) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.engine = engine;
    }

    /**
     * Returns the first unmet requirement as unavailable with a user-facing reason, or available
     * with an empty reason.
     */
    public Availability availability() {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        // A secure lock screen is required before any biometric check runs.
        if (keyguard == null || !keyguard.isDeviceSecure()) {
            return new Availability(false, "请先在系统设置中启用锁屏密码");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager manager = context.getSystemService(BiometricManager.class);
            if (manager == null) {
                return new Availability(false, "此设备不支持系统身份验证");
            }
            // From R on, the check names the same authenticators the key accepts; on Q only the
            // no-argument form exists.
            int result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    : manager.canAuthenticate();
            if (result != BiometricManager.BIOMETRIC_SUCCESS) {
                return new Availability(false, "请先录入强生物识别或启用锁屏密码");
            }
        } else {
            // Before Q, the check covers only fingerprint hardware and enrolled fingerprints.
            FingerprintManager fingerprint = context.getSystemService(FingerprintManager.class);
            if (fingerprint == null || !fingerprint.isHardwareDetected()) {
                return new Availability(false, "此设备不支持系统指纹验证");
            }
            if (!fingerprint.hasEnrolledFingerprints()) {
                return new Availability(false, "请先在系统设置中录入指纹");
            }
        }
        return new Availability(true, "");
    }

    public boolean hasWallet() {
        // The address is also required, because load compares the decrypted wallet against it.
        return preferences.contains(CIPHERTEXT)
                && preferences.contains(NONCE)
                && preferences.contains(ADDRESS);
    }

    public String publicAddress() {
        // Read without decryption or user authentication; empty when no wallet was saved.
        return preferences.getString(ADDRESS, "");
    }

    public boolean isHardwareBacked() {
        // Recorded at save time; false before the first save.
        return preferences.getBoolean(HARDWARE_BACKED, false);
    }

    public void prepare() throws GeneralSecurityException {
        // Only generates the key when it is missing; generation needs no user authentication,
        // unlike the cipher use in save and load.
        getOrCreateKey();
    }

    public void save(WalletSecret wallet) throws GeneralSecurityException {
        byte[] plaintext = WalletBundleCodec.encode(wallet);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // init fails unless the user authenticated within the last 30 seconds, as set in
            // generateKey.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            cipher.updateAAD(AAD);
            byte[] encrypted = cipher.doFinal(plaintext);
            try {
                boolean stored = preferences.edit()
                        .putString(CIPHERTEXT, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                        .putString(NONCE, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                        .putString(ADDRESS, wallet.address())
                        .putBoolean(HARDWARE_BACKED, keyIsInsideSecureHardware())
                        .commit();
                if (!stored) {
                    throw new GeneralSecurityException("failed to persist encrypted wallet");
                }
            } finally {
                Arrays.fill(encrypted, (byte) 0);
            }
        } finally {
            Arrays.fill(plaintext, (byte) 0);
        }
    }

    public WalletSecret load() throws GeneralSecurityException {
        if (!hasWallet()) {
            throw new GeneralSecurityException("wallet is not initialized");
        }
        byte[] ciphertext;
        byte[] nonce;
        try {
            ciphertext = Base64.decode(preferences.getString(CIPHERTEXT, ""), Base64.NO_WRAP);
            nonce = Base64.decode(preferences.getString(NONCE, ""), Base64.NO_WRAP);
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("invalid encrypted wallet encoding", error);
        }
        // The ciphertext, including its 16-byte tag, must be 32 to 8192 bytes and the nonce
        // exactly 12; both buffers are zeroed before rejecting.
        if (ciphertext.length < 32 || ciphertext.length > 8192 || nonce.length != 12) {
            Arrays.fill(ciphertext, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
            throw new GeneralSecurityException("invalid encrypted wallet size");
        }
        byte[] plaintext = null;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(AAD);
            plaintext = cipher.doFinal(ciphertext);
            // If decoding throws, the finally block below still zeroes all three buffers.
            WalletSecret wallet = WalletBundleCodec.decode(plaintext, engine);
            // The address is stored outside the ciphertext, so this catches an edited address; the
            // decoded wallet is closed before throwing.
            if (!wallet.address().equals(publicAddress())) {
                wallet.close();
                throw new GeneralSecurityException("wallet address metadata was changed");
            }
            return wallet;
        } finally {
            Arrays.fill(ciphertext, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
            if (plaintext != null) {
                Arrays.fill(plaintext, (byte) 0);
            }
        }
    }

    private SecretKey getOrCreateKey() throws GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        try {
            keyStore.load(null);
        } catch (IOException error) {
            throw new GeneralSecurityException("failed to open Android Keystore", error);
        }
        SecretKey existing = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (existing != null) {
            return existing;
        }
        try {
            // StrongBox is tried first; on devices without it, the same alias is generated in
            // ordinary Keystore storage.
            return generateKey(true);
        } catch (StrongBoxUnavailableException ignored) {
            return generateKey(false);
        }
    }

    private SecretKey generateKey(boolean strongBox) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(false)
                .setUnlockedDeviceRequired(true)
                .setIsStrongBoxBacked(strongBox);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On R and later this sets a 30-second window after a strong biometric or
            // device-credential unlock; older versions set the same window without naming
            // authenticator types.
            builder.setUserAuthenticationParameters(
                    30,
                    KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        } else {
            builder.setUserAuthenticationValidityDurationSeconds(30);
        }
        generator.init(builder.build());
        return generator.generateKey();
    }

    /**
     * True when the key sits in secure hardware, StrongBox or not. Any failure yields false.
     */
    private boolean keyIsInsideSecureHardware() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
            // A missing alias or an entry of another type counts as not hardware backed.
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                return false;
            }
            SecretKey key = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            SecretKeyFactory factory = SecretKeyFactory.getInstance(
                    key.getAlgorithm(),
                    "AndroidKeyStore");
            KeyInfo info = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
            return info.isInsideSecureHardware();
        } catch (GeneralSecurityException | IOException ignored) {
            return false;
        }
    }

    /**
     * Result of availability: reason is empty when available is true.
     */
    public static final class Availability {
        public final boolean available;
        public final String reason;

        Availability(boolean available, String reason) {
            this.available = available;
            this.reason = reason;
        }
    }
}
