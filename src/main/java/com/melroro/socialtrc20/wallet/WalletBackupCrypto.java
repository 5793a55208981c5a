/*
 * Encrypt serializes the wallet with WalletBundleCodec, derives a key from the password with a
 * fresh salt, and seals the bundle under a fresh nonce and the fixed AAD. Decrypt takes the KDF
 * parameters from the backup itself rather than from the constants, so a backup is read with
 * whatever parameters it was written with. Both methods zero every intermediate array in finally
 * blocks, whether they return or throw.
 */
package com.melroro.socialtrc20.wallet;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/**
 * Cloud backup of the wallet bundle: a key from the backup password through Argon2id, then
 * AES-256-GCM. The server only ever holds the ciphertext and the KDF parameters.
 */
public final class WalletBackupCrypto {
    /**
     * 64 MiB, 3 passes, 1 lane and a 32-byte key: inside what SocialApiClient.downloadBackup
     * accepts back.
     */
    private static final int MEMORY_KIB = 65_536;
    private static final int ITERATIONS = 3;
    private static final int PARALLELISM = 1;
    private static final int KEY_LENGTH = 32;
    /**
     * The 12-byte nonce is the standard GCM IV length.
     */
    private static final int SALT_BYTES = 16;
    private static final int NONCE_BYTES = 12;
    /**
     * Authenticated but not encrypted; a ciphertext sealed under any other label fails the tag
     * check in decrypt.
     */
    private static final byte[] AAD = "com.melroro.socialtrc20:wallet-backup:v1"
            .getBytes(StandardCharsets.UTF_8);

    private final TronWalletEngine engine;
    private final SecureRandom random = new SecureRandom();

    public WalletBackupCrypto(TronWalletEngine engine) {
        if (engine == null) throw new IllegalArgumentException("wallet engine is required");
        this.engine = engine;
    }

    public EncryptedBackup encrypt(WalletSecret wallet, char[] password)
            throws GeneralSecurityException {
        requirePassword(password);
        byte[] salt = new byte[SALT_BYTES];
        byte[] nonce = new byte[NONCE_BYTES];
        // A new salt and nonce are drawn on every call, so backing up the same wallet twice with
        // the same password produces different ciphertexts and keys.
        random.nextBytes(salt);
        random.nextBytes(nonce);
        byte[] plaintext = WalletBundleCodec.encode(wallet);
        byte[] key = deriveKey(password, salt, MEMORY_KIB, ITERATIONS, PARALLELISM, KEY_LENGTH);
        byte[] ciphertext = null;
        try {
            ciphertext = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plaintext);
            // EncryptedBackup clones its inputs, so wiping salt, nonce and ciphertext below leaves
            // the returned object intact.
            return new EncryptedBackup(ciphertext, salt, nonce,
                    MEMORY_KIB, ITERATIONS, PARALLELISM, KEY_LENGTH);
        } finally {
            Arrays.fill(plaintext, (byte) 0);
            Arrays.fill(key, (byte) 0);
            Arrays.fill(salt, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
            // ciphertext is still null here when doFinal threw.
            if (ciphertext != null) Arrays.fill(ciphertext, (byte) 0);
        }
    }

    /**
     * A wrong password fails the GCM tag with AEADBadTagException.
     */
    public WalletSecret decrypt(EncryptedBackup backup, char[] password)
            throws GeneralSecurityException {
        requirePassword(password);
        // The accessors return clones, and these are zeroed in the finally block.
        byte[] salt = backup.salt();
        byte[] nonce = backup.nonce();
        byte[] ciphertext = backup.ciphertext();
        byte[] key = null;
        byte[] plaintext = null;
        try {
            key = deriveKey(password, salt, backup.memoryKiB(), backup.iterations(),
                    backup.parallelism(), backup.keyLength());
            plaintext = cipher(Cipher.DECRYPT_MODE, key, nonce).doFinal(ciphertext);
            return WalletBundleCodec.decode(plaintext, engine);
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("wallet backup is invalid", error);
        } finally {
            Arrays.fill(salt, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
            Arrays.fill(ciphertext, (byte) 0);
            if (key != null) Arrays.fill(key, (byte) 0);
            if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
        }
    }

    private static void requirePassword(char[] password) throws GeneralSecurityException {
        // A null or empty password is refused before any salt, key or cipher work begins.
        if (password == null || password.length == 0) {
            throw new GeneralSecurityException("backup password is required");
        }
    }

    private static byte[] deriveKey(char[] password, byte[] salt, int memoryKiB, int iterations,
                                    int parallelism, int keyLength) {
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        // Argon2id at version 1.3 with only salt, memory, passes and lanes set.
        generator.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withSalt(salt)
                .withMemoryAsKB(memoryKiB)
                .withIterations(iterations)
                .withParallelism(parallelism)
                .build());
        byte[] key = new byte[keyLength];
        // The password chars go in as UTF-8 without becoming a String.
        generator.generateBytes(password, key);
        return key;
    }

    private static Cipher cipher(int mode, byte[] key, byte[] nonce)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag; the nonce length comes from the caller, 12 bytes when encrypt wrote it.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // The AAD must be supplied before doFinal, identically in both modes, or decryption fails
        // the tag.
        cipher.updateAAD(AAD);
        return cipher;
    }

    /**
     * What uploadBackup sends and downloadBackup returns. The constructor and every accessor
     * copy the arrays, so callers wipe their own.
     */
    public static final class EncryptedBackup {
        private final byte[] ciphertext;
        private final byte[] salt;
        private final byte[] nonce;
        private final int memoryKiB;
        private final int iterations;
        private final int parallelism;
        private final int keyLength;

        public EncryptedBackup(byte[] ciphertext, byte[] salt, byte[] nonce, int memoryKiB,
                               int iterations, int parallelism, int keyLength) {
            this.ciphertext = ciphertext.clone();
            this.salt = salt.clone();
            this.nonce = nonce.clone();
            // The integers are stored as given with no range check; deriveKey receives them
            // unchanged.
            this.memoryKiB = memoryKiB;
            this.iterations = iterations;
            this.parallelism = parallelism;
            this.keyLength = keyLength;
        }

        public byte[] ciphertext() {
            return ciphertext.clone();
        }

        public byte[] salt() {
            return salt.clone();
        }

        public byte[] nonce() {
            return nonce.clone();
        }

        public int memoryKiB() {
            return memoryKiB;
        }

        public int iterations() {
            return iterations;
        }

        public int parallelism() {
            return parallelism;
        }

        public int keyLength() {
            return keyLength;
        }
    }
}
