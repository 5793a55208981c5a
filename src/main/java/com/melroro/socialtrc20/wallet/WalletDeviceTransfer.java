/*
 * Moves a wallet secret from one device to another. The receiving device creates a
 * RecipientSession, whose pairing code carries a random lookup token and an 8-byte fingerprint of
 * a fresh X25519 public key; parseCode turns that code back into a lookup hash and a fingerprint.
 * encrypt refuses any recipient key whose fingerprint differs from the one in the code. It then
 * makes its own one-off X25519 key, derives an AES-256-GCM key from the shared secret through
 * deriveKey, and binds the transfer id, network, address and both public keys as associated data
 * built by aad. decrypt redoes the key agreement with the session's private key, rebuilds the same
 * associated data, and returns the decoded wallet only if its address matches the expected
 * account. The holder types clone arrays on the way in and out and wipe them on close, and each
 * method wipes its temporary buffers in a finally block.
 */
package com.melroro.socialtrc20.wallet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.math.ec.rfc7748.X25519;

/**
 * Same-account encrypted wallet handoff using a fresh X25519 key for each
 * recipient and a pairing code that carries the recipient key fingerprint.
 */
public final class WalletDeviceTransfer {
    /**
     * 32 bytes is the X25519 private and public key size and also the AES-256 key length that
     * deriveKey produces.
     */
    private static final int KEY_BYTES = 32;
    private static final int NONCE_BYTES = 12;
    private static final int LOOKUP_TOKEN_BYTES = 16;
    private static final int CLAIM_TOKEN_BYTES = 32;
    private static final int FINGERPRINT_BYTES = 8;
    /**
     * encrypt and the EncryptedPayload constructor both use this upper bound; the lower bound of
     * 64 is written inline in both places.
     */
    private static final int MAX_CIPHERTEXT_BYTES = 8 * 1024;
    /**
     * Each label ends in a NUL byte, which separates the label from the bytes appended after it;
     * changing any of these strings changes every fingerprint or derived key, and pairing with
     * peers that use the old text then fails.
     */
    private static final byte[] FINGERPRINT_DOMAIN = ascii("Social TRC20 recipient key fingerprint v1\0");
    private static final byte[] HKDF_SALT_DOMAIN = ascii("Social TRC20 device transfer salt v1\0");
    private static final byte[] HKDF_INFO_DOMAIN = ascii("Social TRC20 device transfer key v1\0");

    /**
     * Only decrypt uses this, passing it to WalletBundleCodec.decode.
     */
    private final TronWalletEngine engine;

    public WalletDeviceTransfer(TronWalletEngine engine) {
        if (engine == null) throw new IllegalArgumentException("wallet engine is required");
        this.engine = engine;
    }

    /**
     * The session constructor clones each array, so the finally block can wipe these locals
     * without touching the returned session.
     */
    public RecipientSession createRecipient(SecureRandom random) {
        if (random == null) throw new IllegalArgumentException("secure random is required");
        byte[] privateKey = new byte[KEY_BYTES];
        byte[] publicKey = new byte[KEY_BYTES];
        byte[] lookup = new byte[LOOKUP_TOKEN_BYTES];
        byte[] claim = new byte[CLAIM_TOKEN_BYTES];
        try {
            X25519.generatePrivateKey(random, privateKey);
            X25519.generatePublicKey(privateKey, 0, publicKey, 0);
            random.nextBytes(lookup);
            random.nextBytes(claim);
            return new RecipientSession(privateKey, publicKey, lookup, claim);
        } finally {
            Arrays.fill(privateKey, (byte) 0);
            Arrays.fill(publicKey, (byte) 0);
            Arrays.fill(lookup, (byte) 0);
            Arrays.fill(claim, (byte) 0);
        }
    }

    /**
     * A code made by pairingCode is 22 unpadded base64url characters for the 16-byte lookup token,
     * one dot, then 11 for the 8-byte fingerprint: 34 in all, inside the 20 to 80 window. Only the
     * SHA-256 of the lookup token is kept, so the raw token never leaves this method.
     */
    public TransferCode parseCode(char[] code) {
        if (code == null || code.length < 20 || code.length > 80) {
            throw new IllegalArgumentException("invalid device transfer code");
        }
        // The scan allows exactly one dot and rejects '=' padding and any character outside the
        // base64url alphabet before any decoding happens.
        int dot = -1;
        for (int i = 0; i < code.length; i++) {
            char c = code[i];
            if (c == '.') {
                if (dot != -1) throw new IllegalArgumentException("invalid device transfer code");
                dot = i;
            } else if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '_' || c == '-')) {
                throw new IllegalArgumentException("invalid device transfer code");
            }
        }
        // A dot at either end would leave one field empty.
        if (dot <= 0 || dot >= code.length - 1) throw new IllegalArgumentException("invalid device transfer code");
        byte[] encodedLookup = null, encodedFingerprint = null, lookup = null, fingerprint = null;
        try {
            encodedLookup = ascii(code, 0, dot);
            encodedFingerprint = ascii(code, dot + 1, code.length - dot - 1);
            lookup = Base64.getUrlDecoder().decode(encodedLookup);
            fingerprint = Base64.getUrlDecoder().decode(encodedFingerprint);
            // Each field must decode to an exact length; for example, a 20-character lookup field
            // decodes to 15 bytes and is refused here.
            if (lookup.length != LOOKUP_TOKEN_BYTES || fingerprint.length != FINGERPRINT_BYTES) {
                throw new IllegalArgumentException("invalid device transfer code");
            }
            return new TransferCode(sha256(lookup), fingerprint);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("invalid device transfer code", error);
        } finally {
            if (encodedLookup != null) Arrays.fill(encodedLookup, (byte) 0);
            if (encodedFingerprint != null) Arrays.fill(encodedFingerprint, (byte) 0);
            if (lookup != null) Arrays.fill(lookup, (byte) 0);
            if (fingerprint != null) Arrays.fill(fingerprint, (byte) 0);
        }
    }

    public EncryptedPayload encrypt(
            WalletSecret sender,
            String transferId,
            String network,
            String address,
            byte[] recipientPublicKey,
            byte[] expectedFingerprint,
            SecureRandom random) throws GeneralSecurityException {
        // The sender's own address must equal the address argument, and the fingerprint recomputed
        // from the recipient key must match the one from the pairing code; otherwise nothing is
        // encrypted.
        if (sender == null || transferId == null || transferId.isBlank()
                || !validNetwork(network) || address == null || !address.equals(sender.address())
                || recipientPublicKey == null || recipientPublicKey.length != KEY_BYTES
                || expectedFingerprint == null || expectedFingerprint.length != FINGERPRINT_BYTES
                || random == null || !MessageDigest.isEqual(expectedFingerprint,
                fingerprint(recipientPublicKey))) {
            throw new GeneralSecurityException("device transfer recipient is invalid");
        }
        // All temporary secrets are declared up front so the finally block can wipe whichever of
        // them were filled.
        byte[] senderPrivate = new byte[KEY_BYTES], senderPublic = new byte[KEY_BYTES],
                shared = new byte[KEY_BYTES], nonce = new byte[NONCE_BYTES], plaintext = null,
                aad = null, key = null, ciphertext = null;
        try {
            // A fresh sender key pair on each call gives each payload its own shared secret, even
            // for the same recipient.
            X25519.generatePrivateKey(random, senderPrivate);
            X25519.generatePublicKey(senderPrivate, 0, senderPublic, 0);
            // A false result means the agreement failed for this recipient key, so no key is
            // derived from it.
            if (!X25519.calculateAgreement(senderPrivate, 0, recipientPublicKey, 0, shared, 0)) {
                throw new GeneralSecurityException("invalid recipient public key");
            }
            plaintext = WalletBundleCodec.encode(sender);
            // The same associated data feeds both key derivation and GCM authentication, so any
            // difference in a context field on the receiving side makes decryption fail.
            aad = aad(transferId, network, address, recipientPublicKey, senderPublic);
            key = deriveKey(shared, aad);
            random.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad);
            // The GCM output is the plaintext length plus a 16-byte tag, from the 128-bit tag
            // size.
            ciphertext = cipher.doFinal(plaintext);
            // This check mirrors the EncryptedPayload constructor bounds, so a bundle of the wrong
            // size fails as GeneralSecurityException rather than IllegalArgumentException.
            if (ciphertext.length < 64 || ciphertext.length > MAX_CIPHERTEXT_BYTES) {
                throw new GeneralSecurityException("wallet transfer payload has an invalid size");
            }
            // The payload constructor clones its arrays before the finally block wipes
            // senderPublic, nonce and ciphertext, so the returned object keeps intact copies.
            return new EncryptedPayload(senderPublic, nonce, ciphertext);
        } finally {
            Arrays.fill(senderPrivate, (byte) 0);
            Arrays.fill(senderPublic, (byte) 0);
            Arrays.fill(shared, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
            if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
            if (aad != null) Arrays.fill(aad, (byte) 0);
            if (key != null) Arrays.fill(key, (byte) 0);
            if (ciphertext != null) Arrays.fill(ciphertext, (byte) 0);
        }
    }

    /**
     * This method reads the session and payload but does not close them, so closing them stays
     * with the caller.
     */
    public WalletSecret decrypt(
            RecipientSession session,
            String transferId,
            String network,
            String address,
            EncryptedPayload payload) throws GeneralSecurityException {
        // The closed fields are read directly, so a cleared object fails here with
        // GeneralSecurityException instead of the IllegalStateException its accessors would throw.
        if (session == null || session.closed || transferId == null || transferId.isBlank()
                || !validNetwork(network) || address == null || address.isBlank()
                || payload == null || payload.closed) {
            throw new GeneralSecurityException("device transfer state is unavailable");
        }
        // Each accessor returns a clone, so the wipes in finally touch only these local copies,
        // not the session or the payload.
        byte[] recipientPrivate = session.privateKey(), recipientPublic = session.publicKey(),
                senderPublic = payload.senderPublicKey(), nonce = payload.nonce(),
                ciphertext = payload.ciphertext(), shared = new byte[KEY_BYTES],
                aad = null, key = null, plaintext = null;
        try {
            if (!X25519.calculateAgreement(recipientPrivate, 0, senderPublic, 0, shared, 0)) {
                throw new GeneralSecurityException("invalid sender public key");
            }
            // The keys go in the same order as in encrypt, recipient key then sender key; swapping
            // them would change the associated data and fail authentication.
            aad = aad(transferId, network, address, recipientPublic, senderPublic);
            key = deriveKey(shared, aad);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, nonce));
            cipher.updateAAD(aad);
            // A wrong key, an altered ciphertext or a mismatched context throws
            // AEADBadTagException, a GeneralSecurityException, which passes through unchanged.
            plaintext = cipher.doFinal(ciphertext);
            WalletSecret wallet = WalletBundleCodec.decode(plaintext, engine);
            // The decoded wallet is closed before throwing, so its secrets are wiped when the
            // address does not match.
            if (!address.equals(wallet.address())) {
                wallet.close();
                throw new GeneralSecurityException("transferred wallet address does not match account");
            }
            return wallet;
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("transferred wallet is invalid", error);
        } finally {
            Arrays.fill(recipientPrivate, (byte) 0);
            Arrays.fill(recipientPublic, (byte) 0);
            Arrays.fill(senderPublic, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
            Arrays.fill(ciphertext, (byte) 0);
            Arrays.fill(shared, (byte) 0);
            if (aad != null) Arrays.fill(aad, (byte) 0);
            if (key != null) Arrays.fill(key, (byte) 0);
            if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
        }
    }

    /**
     * Keeps the first 8 bytes of SHA-256 over the label followed by the 32-byte key. pairingCode,
     * RecipientSession.keyFingerprint and the check in encrypt all call this method, so both ends
     * compute the same value.
     */
    public static byte[] fingerprint(byte[] publicKey) {
        if (publicKey == null || publicKey.length != KEY_BYTES) {
            throw new IllegalArgumentException("recipient public key must be 32 bytes");
        }
        byte[] input = new byte[FINGERPRINT_DOMAIN.length + publicKey.length];
        try {
            System.arraycopy(FINGERPRINT_DOMAIN, 0, input, 0, FINGERPRINT_DOMAIN.length);
            System.arraycopy(publicKey, 0, input, FINGERPRINT_DOMAIN.length, publicKey.length);
            return Arrays.copyOf(sha256(input), FINGERPRINT_BYTES);
        } finally {
            Arrays.fill(input, (byte) 0);
        }
    }

    // HKDF-SHA256 (single output block) with a salt and info bound to the transfer context.
    private static byte[] deriveKey(byte[] shared, byte[] aad) throws GeneralSecurityException {
        // The salt is SHA-256 of the salt label plus the associated data, so each transfer context
        // gets its own salt.
        byte[] saltInput = new byte[HKDF_SALT_DOMAIN.length + aad.length];
        byte[] info = new byte[HKDF_INFO_DOMAIN.length + aad.length + 1];
        byte[] salt = null, prk = null;
        try {
            System.arraycopy(HKDF_SALT_DOMAIN, 0, saltInput, 0, HKDF_SALT_DOMAIN.length);
            System.arraycopy(aad, 0, saltInput, HKDF_SALT_DOMAIN.length, aad.length);
            salt = sha256(saltInput);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            // In the extract step, the pseudorandom key is HMAC-SHA256 over the raw shared secret,
            // keyed by the salt.
            prk = mac.doFinal(shared);
            System.arraycopy(HKDF_INFO_DOMAIN, 0, info, 0, HKDF_INFO_DOMAIN.length);
            System.arraycopy(aad, 0, info, HKDF_INFO_DOMAIN.length, aad.length);
            // The trailing counter byte 1 makes this the first and only expand block, which yields
            // exactly the 32 bytes AES-256 needs.
            info[info.length - 1] = 1;
            // Initialising the same Mac again with the pseudorandom key resets it for the expand
            // step.
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            return mac.doFinal(info);
        } finally {
            Arrays.fill(saltInput, (byte) 0);
            Arrays.fill(info, (byte) 0);
            if (salt != null) Arrays.fill(salt, (byte) 0);
            if (prk != null) Arrays.fill(prk, (byte) 0);
        }
    }

    // Binds the ciphertext to the transfer id, network, account address and both public keys.
    private static byte[] aad(String transferId, String network, String address,
                              byte[] recipientPublic, byte[] senderPublic)
            throws GeneralSecurityException {
        try {
            // 160 is only the starting capacity; the buffer grows if the strings are longer.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(160);
            try (DataOutputStream output = new DataOutputStream(buffer)) {
                // A fixed 4-byte marker starts the associated data.
                output.writeInt(0x53544431);
                // writeUTF puts a 2-byte length before each string, so field boundaries between
                // id, network and address cannot shift. A string over 65535 encoded bytes makes it
                // throw an IOException, which is rewrapped below.
                output.writeUTF(transferId);
                output.writeUTF(network);
                output.writeUTF(address);
                // The keys need no length prefix because every caller passes 32-byte keys.
                output.write(recipientPublic);
                output.write(senderPublic);
            }
            return buffer.toByteArray();
        } catch (IOException impossible) {
            throw new GeneralSecurityException("unable to encode transfer context", impossible);
        }
    }

    private static byte[] sha256(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    /**
     * Only these two names pass; any other value, including null, fails validation in encrypt and
     * decrypt.
     */
    private static boolean validNetwork(String value) {
        return "tron-mainnet".equals(value) || "tron-nile".equals(value);
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] ascii(char[] source, int start, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            char c = source[start + i];
            if (c > 0x7f) throw new IllegalArgumentException("device transfer code must be ASCII");
            result[i] = (byte) c;
        }
        return result;
    }

    /**
     * Carries what the recipient needs besides its own session: the sender's one-off public key,
     * the GCM nonce, and the ciphertext with its tag. Arrays are cloned in and out, and after
     * close each accessor throws IllegalStateException.
     */
    public static final class EncryptedPayload implements AutoCloseable {
        private final byte[] senderPublicKey;
        private final byte[] nonce;
        private final byte[] ciphertext;
        private boolean closed;

        public EncryptedPayload(byte[] senderPublicKey, byte[] nonce, byte[] ciphertext) {
            if (senderPublicKey == null || senderPublicKey.length != KEY_BYTES
                    || nonce == null || nonce.length != NONCE_BYTES
                    || ciphertext == null || ciphertext.length < 64
                    || ciphertext.length > MAX_CIPHERTEXT_BYTES) {
                throw new IllegalArgumentException("invalid wallet transfer payload");
            }
            this.senderPublicKey = senderPublicKey.clone();
            this.nonce = nonce.clone();
            this.ciphertext = ciphertext.clone();
        }
        public byte[] senderPublicKey() { ensureOpen(); return senderPublicKey.clone(); }
        public byte[] nonce() { ensureOpen(); return nonce.clone(); }
        public byte[] ciphertext() { ensureOpen(); return ciphertext.clone(); }
        /**
         * Hashes the stored ciphertext again on each call.
         */
        public byte[] ciphertextHash() {
            ensureOpen();
            return sha256(ciphertext);
        }
        @Override public void close() {
            if (!closed) {
                Arrays.fill(senderPublicKey, (byte) 0);
                Arrays.fill(nonce, (byte) 0);
                Arrays.fill(ciphertext, (byte) 0);
                closed = true;
            }
        }
        private void ensureOpen() {
            if (closed) throw new IllegalStateException("wallet transfer payload was cleared");
        }
    }

    /**
     * Only parseCode builds this; its lookupHash equals RecipientSession.lookupHash for the same
     * token, because both are SHA-256 of the raw 16-byte token.
     */
    public static final class TransferCode implements AutoCloseable {
        private final byte[] lookupHash;
        private final byte[] keyFingerprint;
        private boolean closed;

        private TransferCode(byte[] lookupHash, byte[] keyFingerprint) {
            this.lookupHash = lookupHash.clone();
            this.keyFingerprint = keyFingerprint.clone();
        }
        public byte[] lookupHash() {
            ensureOpen();
            return lookupHash.clone();
        }
        public byte[] keyFingerprint() {
            ensureOpen();
            return keyFingerprint.clone();
        }
        @Override
        public void close() {
            if (!closed) {
                Arrays.fill(lookupHash, (byte) 0);
                Arrays.fill(keyFingerprint, (byte) 0);
                closed = true;
            }
        }
        private void ensureOpen() {
            if (closed) throw new IllegalStateException("device transfer code was cleared");
        }
    }

    /**
     * Holds the receiving device's key pair and two random tokens. The lookup token leaves only as
     * a hash or inside the pairing code, while the claim token is available both raw and hashed.
     */
    public static final class RecipientSession implements AutoCloseable {
        private final byte[] privateKey;
        private final byte[] publicKey;
        private final byte[] lookupToken;
        private final byte[] claimToken;
        private boolean closed;

        private RecipientSession(byte[] privateKey, byte[] publicKey, byte[] lookupToken,
                                 byte[] claimToken) {
            this.privateKey = privateKey.clone();
            this.publicKey = publicKey.clone();
            this.lookupToken = lookupToken.clone();
            this.claimToken = claimToken.clone();
        }

        /**
         * Unpadded base64url keeps the code inside the alphabet that parseCode accepts.
         */
        public String pairingCode() {
            ensureOpen();
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            byte[] fingerprint = fingerprint(publicKey);
            try {
                return encoder.encodeToString(lookupToken) + "." + encoder.encodeToString(fingerprint);
            } finally {
                Arrays.fill(fingerprint, (byte) 0);
            }
        }
        public byte[] lookupHash() {
            ensureOpen();
            return sha256(lookupToken);
        }
        public byte[] claimTokenHash() {
            ensureOpen();
            return sha256(claimToken);
        }
        public byte[] claimToken() {
            ensureOpen();
            return claimToken.clone();
        }
        public byte[] publicKey() {
            ensureOpen();
            return publicKey.clone();
        }
        public byte[] keyFingerprint() {
            ensureOpen();
            return fingerprint(publicKey);
        }
        /**
         * Private, so only code in this file, namely decrypt, can read the private key.
         */
        private byte[] privateKey() {
            ensureOpen();
            return privateKey.clone();
        }
        @Override
        public void close() {
            // Wipes all four arrays once; later calls do nothing, and each accessor then throws.
            if (!closed) {
                Arrays.fill(privateKey, (byte) 0);
                Arrays.fill(publicKey, (byte) 0);
                Arrays.fill(lookupToken, (byte) 0);
                Arrays.fill(claimToken, (byte) 0);
                closed = true;
            }
        }
        private void ensureOpen() {
            if (closed) throw new IllegalStateException("recipient session was cleared");
        }
    }
}
